// Stand-in for Jira's StatusCategoryManager: the status categories, in memory (To Do, In Progress and Done from the
// start, as in every Jira); each is user-visible or not.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.status.category.StatusCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatusCategoryManager {
    private final List<StatusCategory> categories = new CopyOnWriteArrayList<>();
    private final List<StatusCategory> userVisible = new CopyOnWriteArrayList<>();

    public StatusCategoryManager() {
        addStatusCategory(new StatusCategory("new", "To Do", "blue-gray"), true);
        addStatusCategory(new StatusCategory("indeterminate", "In Progress", "yellow"), true);
        addStatusCategory(new StatusCategory("done", "Done", "green"), true);
    }

    /** Adds a category; one with the same key is replaced. */
    public void addStatusCategory(StatusCategory category, boolean isUserVisible) {
        categories.removeIf(known -> known.getKey().equals(category.getKey()));
        userVisible.removeIf(known -> known.getKey().equals(category.getKey()));
        categories.add(category);
        if (isUserVisible) {
            userVisible.add(category);
        }
    }

    public Collection<StatusCategory> getStatusCategories() {
        return new ArrayList<>(categories);
    }

    public Collection<StatusCategory> getUserVisibleStatusCategories() {
        return new ArrayList<>(userVisible);
    }

    public StatusCategory getStatusCategoryByKey(String key) {
        return categories.stream().filter(category -> category.getKey().equals(key)).findFirst().orElse(null);
    }
}
