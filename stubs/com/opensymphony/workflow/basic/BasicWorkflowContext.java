// Stand-in for the workflow engine's BasicWorkflowContext: names the caller (user key) of a transition.
package com.opensymphony.workflow.basic;

public class BasicWorkflowContext {
    private final String caller;

    public BasicWorkflowContext(String caller) {
        this.caller = caller;
    }

    public String getCaller() {
        return caller;
    }
}
