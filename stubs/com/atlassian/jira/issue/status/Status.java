// Stand-in for Jira's Status: a plain status record with its category (no translations: the translated name is the name).
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.status.category.StatusCategory;

public class Status {
    private final String id;
    private final String name;
    private final String description;
    private final StatusCategory statusCategory;

    public Status(String id, String name, String description, StatusCategory statusCategory) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.statusCategory = statusCategory;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public StatusCategory getStatusCategory() {
        return statusCategory;
    }

    public String getNameTranslation() {
        return name;
    }

    public String getNameTranslation(String locale) {
        return name;
    }

    public String getDescTranslation(String locale) {
        return description;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Status && id.equals(((Status) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
