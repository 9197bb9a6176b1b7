// Stand-in for Jira's Version: a plain version record of a project.
package com.atlassian.jira.project.version;

public class Version {
    private final Long id;
    /**
     * Jira's Version has getProjectId() and isArchived(); this stub doesn't.
     */
    final Long projectId;
    private final String name;
    final boolean archived;

    public Version(Long id, Long projectId, String name, boolean archived) {
        this.id = id;
        this.projectId = projectId;
        this.name = name;
        this.archived = archived;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
