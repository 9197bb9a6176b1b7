// Stand-in for Jira's StatusManager: the statuses, in memory, in their order; a status can move up or down one place.
// It holds the statuses of Jira's system workflow from the start, as every Jira does.
package com.atlassian.jira.config;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.status.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StatusManager {
    private final List<Status> statuses = new ArrayList<>();

    public StatusManager() {
        StatusCategoryManager categories = ComponentAccessor.getComponent(StatusCategoryManager.class);
        addStatus(new Status("1", "Open", "", categories.getStatusCategoryByKey("new")));
        addStatus(new Status("3", "In Progress", "", categories.getStatusCategoryByKey("indeterminate")));
        addStatus(new Status("4", "Reopened", "", categories.getStatusCategoryByKey("new")));
        addStatus(new Status("5", "Resolved", "", categories.getStatusCategoryByKey("done")));
        addStatus(new Status("6", "Closed", "", categories.getStatusCategoryByKey("done")));
    }

    /** Adds a status; one with the same id is replaced in its place. */
    public synchronized void addStatus(Status status) {
        int index = indexOf(status.getId());
        if (index < 0) {
            statuses.add(status);
        } else {
            statuses.set(index, status);
        }
    }

    public synchronized Status getStatus(String id) {
        return statuses.stream().filter(status -> status.getId().equals(id)).findFirst().orElse(null);
    }

    public synchronized Collection<Status> getStatuses() {
        return new ArrayList<>(statuses);
    }

    /** Swaps the status with the one before it; the first stays first. */
    public synchronized void moveStatusUp(String id) {
        int index = indexOf(id);
        if (index > 0) {
            statuses.add(index - 1, statuses.remove(index));
        }
    }

    /** Swaps the status with the one after it; the last stays last. */
    public synchronized void moveStatusDown(String id) {
        int index = indexOf(id);
        if (index >= 0 && index < statuses.size() - 1) {
            statuses.add(index + 1, statuses.remove(index));
        }
    }

    private int indexOf(String id) {
        for (int i = 0; i < statuses.size(); i++) {
            if (statuses.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }
}
