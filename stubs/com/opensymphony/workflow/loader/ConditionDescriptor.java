// Stand-in for the workflow engine's ConditionDescriptor: a condition of a transition, with its type, name and arguments.
package com.opensymphony.workflow.loader;

public class ConditionDescriptor extends TypedDescriptor {
    private boolean negate;

    public ConditionDescriptor() {
        super("condition");
    }

    public void setNegate(boolean negate) {
        this.negate = negate;
    }

    @Override
    String negateAttribute() {
        return negate ? "true" : null;
    }
}
