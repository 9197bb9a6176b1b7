// Stand-in for the workflow engine's ConditionsDescriptor: conditions joined by AND or OR, which may nest.
package com.opensymphony.workflow.loader;

import java.util.ArrayList;
import java.util.List;

public class ConditionsDescriptor extends AbstractDescriptor {
    private final List conditions = new ArrayList();
    private String type;

    /** The ConditionDescriptors and nested ConditionsDescriptors, in order. */
    public List getConditions() {
        return conditions;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    void writeXML(XmlOut out) {
        out.open("conditions", "type", type);
        for (Object condition : conditions) {
            ((AbstractDescriptor) condition).writeXML(out);
        }
        out.close("conditions");
    }
}
