// Stand-in for Jira's ProjectComponent: a plain component record of a project.
package com.atlassian.jira.bc.project.component;

/**
 * A plain class here, whereas Jira's ProjectComponent is an interface.
 */
public class ProjectComponent {
    private final Long id;
    final Long projectId;
    final String name;
    private final boolean archived;
    private String description;
    private String lead;

    public ProjectComponent(Long id, Long projectId, String name, boolean archived) {
        this.id = id;
        this.projectId = projectId;
        this.name = name;
        this.archived = archived;
    }

    /** The description and the lead's user key. */
    public ProjectComponent(Long id, Long projectId, String name, String description, String lead, boolean archived) {
        this(id, projectId, name, archived);
        this.description = description;
        this.lead = lead;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLead() {
        return lead;
    }

    public Long getId() {
        return id;
    }

    public boolean isArchived() {
        return archived;
    }

    @Override
    public String toString() {
        return name;
    }
}
