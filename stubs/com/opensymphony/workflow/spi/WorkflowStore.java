// Stand-in for the workflow engine's WorkflowStore: the running workflows and their current steps. No workflow engine
// runs transitions in the stand-in, so it holds none.
package com.opensymphony.workflow.spi;

import java.util.ArrayList;
import java.util.List;

public class WorkflowStore {
    /** The entry with this id, or null: there is none. */
    public WorkflowEntry findEntry(long entryId) {
        return null;
    }

    public List<Object> findCurrentSteps(long entryId) {
        return new ArrayList<>();
    }
}
