// Stand-in for the workflow engine's FunctionDescriptor: a pre- or post-function of a transition, with its type, name and arguments.
package com.opensymphony.workflow.loader;

public class FunctionDescriptor extends TypedDescriptor {
    public FunctionDescriptor() {
        super("function");
    }
}
