// Stand-in for Jira's Project: a plain project record.
package com.atlassian.jira.project;

public class Project {
    private final Long id;
    private final String key;
    private final String name;
    private boolean archived;

    public Project(Long id, String key, String name) {
        this.id = id;
        this.key = key;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean isArchived() {
        return archived;
    }
}
