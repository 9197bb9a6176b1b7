// Stand-in for the workflow engine's ValidatorDescriptor: a validator of a transition, with its type, name and arguments.
package com.opensymphony.workflow.loader;

public class ValidatorDescriptor extends TypedDescriptor {
    public ValidatorDescriptor() {
        super("validator");
    }
}
