// Stand-in for Jira's ProjectRole: a project role with its id, name and description.
package com.atlassian.jira.security.roles;

public class ProjectRole {
    private final Long id;
    private final String name;
    private final String description;

    public ProjectRole(Long id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
