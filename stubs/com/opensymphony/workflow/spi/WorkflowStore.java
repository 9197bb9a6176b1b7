// Stand-in for the workflow engine's WorkflowStore: the running workflows and their current steps, in memory.
package com.opensymphony.workflow.spi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WorkflowStore {
    private final Map<Long, WorkflowEntry> entries = new ConcurrentHashMap<>();
    private final Map<Long, List<Object>> currentSteps = new ConcurrentHashMap<>();

    /** The entry with this id, or null. */
    public WorkflowEntry findEntry(long entryId) {
        return entries.get(entryId);
    }

    public List<Object> findCurrentSteps(long entryId) {
        return new ArrayList<>(currentSteps.getOrDefault(entryId, new ArrayList<>()));
    }
}
