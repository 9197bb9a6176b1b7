// Stand-in for Jira's FieldLayoutScheme: a field configuration scheme with its entries by issue type and
// the projects that use it.
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class FieldLayoutScheme extends FieldConfigurationScheme {
    private final List<FieldLayoutSchemeEntity> entities = new CopyOnWriteArrayList<>();
    private final List<Project> projects = new CopyOnWriteArrayList<>();

    public FieldLayoutScheme(Long id, String name) {
        super(id, name);
    }

    /** Sets the entry of the entity's issue type (replacing the one before). */
    public void addEntity(FieldLayoutSchemeEntity entity) {
        removeEntity(entity.getIssueTypeId());
        entities.add(entity);
    }

    /** Associates a project with this scheme. */
    public void addProject(Project project) {
        projects.add(project);
    }

    public Collection<FieldLayoutSchemeEntity> getEntities() {
        return new ArrayList<>(entities);
    }

    public void removeEntity(String issueTypeId) {
        entities.removeIf(entity -> Objects.equals(entity.getIssueTypeId(), issueTypeId));
    }

    /** Deletes this scheme from the FieldLayoutManager. */
    public void remove() {
        ComponentAccessor.getComponent(FieldLayoutManager.class).removeFieldLayoutScheme(this);
    }

    boolean isUsedBy(Project project) {
        return project != null && projects.stream().anyMatch(known -> known.getId().equals(project.getId()));
    }

    FieldLayoutSchemeEntity getEntity(String issueTypeId) {
        return entities.stream().filter(entity -> Objects.equals(entity.getIssueTypeId(), issueTypeId)).findFirst()
                .orElse(null);
    }
}
