// Stand-in for Jira's IssueTypeScreenScheme: the screen schemes of the issue types, and the projects that
// use it; the default scheme serves every project without one of its own.
package com.atlassian.jira.issue.fields.screen.issuetype;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class IssueTypeScreenScheme {
    private final Long id;
    private final String name;
    private final String description;
    private final boolean defaultScheme;
    private final List<IssueTypeScreenSchemeEntity> entities = new CopyOnWriteArrayList<>();
    private final List<Project> projects = new CopyOnWriteArrayList<>();

    public IssueTypeScreenScheme(Long id, String name, String description, boolean defaultScheme) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.defaultScheme = defaultScheme;
    }

    /** Sets the entry of the entity's issue type (replacing the one before). */
    public void addEntity(IssueTypeScreenSchemeEntity entity) {
        removeEntity(entity.getIssueTypeId());
        entities.add(entity);
    }

    /** Associates a project with this scheme. */
    public void addProject(Project project) {
        projects.add(project);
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

    public boolean isDefault() {
        return defaultScheme;
    }

    public Collection<IssueTypeScreenSchemeEntity> getEntities() {
        return new ArrayList<>(entities);
    }

    public IssueTypeScreenSchemeEntity getEntity(String issueTypeId) {
        return entities.stream().filter(entity -> Objects.equals(entity.getIssueTypeId(), issueTypeId)).findFirst()
                .orElse(null);
    }

    public void removeEntity(String issueTypeId) {
        entities.removeIf(entity -> Objects.equals(entity.getIssueTypeId(), issueTypeId));
    }

    public Collection<Project> getProjects() {
        return new ArrayList<>(projects);
    }

    /** Deletes this scheme from the IssueTypeScreenSchemeManager. */
    public void remove() {
        ComponentAccessor.getComponent(IssueTypeScreenSchemeManager.class).removeIssueTypeScreenScheme(this);
    }
}
