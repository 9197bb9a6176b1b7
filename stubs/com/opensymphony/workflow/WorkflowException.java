// Stand-in for the workflow engine's WorkflowException: a failure while a workflow runs or is read.
package com.opensymphony.workflow;

public class WorkflowException extends Exception {
    public WorkflowException(String message) {
        super(message);
    }

    public WorkflowException(String message, Throwable cause) {
        super(message, cause);
    }
}
