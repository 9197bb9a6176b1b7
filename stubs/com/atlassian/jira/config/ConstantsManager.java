// Stand-in for Jira's ConstantsManager: answers priorities from the PriorityManager.
package com.atlassian.jira.config;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.priority.Priority;

import java.util.Collection;

public class ConstantsManager {
    public Collection<Priority> getPriorities() {
        return ComponentAccessor.getComponent(PriorityManager.class).getPriorities();
    }

    public Priority getPriorityObject(String id) {
        return ComponentAccessor.getComponent(PriorityManager.class).getPriority(id);
    }
}
