// Stand-in for the workflow engine's WorkflowEntry: one running workflow (of one issue), known by its id.
package com.opensymphony.workflow.spi;

public class WorkflowEntry {
    private final long id;

    public WorkflowEntry(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
