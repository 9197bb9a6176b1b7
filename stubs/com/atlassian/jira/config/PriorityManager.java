// Stand-in for Jira's PriorityManager: the priorities, in memory, in the order they were put in.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.priority.Priority;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PriorityManager {
    private final List<Priority> priorities = new CopyOnWriteArrayList<>();

    public void addPriority(Priority priority) {
        priorities.add(priority);
    }

    public Priority getPriority(String id) {
        return priorities.stream().filter(priority -> priority.getId().equals(id)).findFirst().orElse(null);
    }

    public List<Priority> getPriorities() {
        return new ArrayList<>(priorities);
    }
}
