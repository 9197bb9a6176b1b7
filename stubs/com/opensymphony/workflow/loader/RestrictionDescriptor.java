// Stand-in for the workflow engine's RestrictionDescriptor: the restrict-to part of an action, holding its conditions.
package com.opensymphony.workflow.loader;

public class RestrictionDescriptor extends AbstractDescriptor {
    private ConditionsDescriptor conditionsDescriptor;

    public ConditionsDescriptor getConditionsDescriptor() {
        return conditionsDescriptor;
    }

    public void setConditionsDescriptor(ConditionsDescriptor conditionsDescriptor) {
        this.conditionsDescriptor = conditionsDescriptor;
    }

    @Override
    void writeXML(XmlOut out) {
        if (conditionsDescriptor == null) {
            return;
        }
        out.open("restrict-to");
        conditionsDescriptor.writeXML(out);
        out.close("restrict-to");
    }
}
