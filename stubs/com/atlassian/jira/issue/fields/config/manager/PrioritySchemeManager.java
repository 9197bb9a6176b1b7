// Stand-in for Jira's PrioritySchemeManager: the priority schemes put in; a project uses the scheme
// associated with it, else a scheme with no projects (the default).
// Each scheme is also a "FieldConfigScheme" row (id, name, description, fieldid "priority").
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.project.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

public class PrioritySchemeManager {
    private final List<FieldConfigScheme> schemes = new CopyOnWriteArrayList<>();

    public void addScheme(FieldConfigScheme scheme) {
        schemes.removeIf(known -> known.getId().equals(scheme.getId()));
        schemes.add(scheme);
        DelegatorInterface rows = ComponentAccessor.getComponent(DelegatorInterface.class);
        rows.removeByAnd("FieldConfigScheme", UtilMisc.toMap("id", scheme.getId(), "fieldid", "priority"));
        rows.create(new GenericValue("FieldConfigScheme", UtilMisc.toMap("id", scheme.getId(), "name", scheme.getName(),
                "description", scheme.getDescription(), "fieldid", "priority")));
    }

    public FieldConfigScheme getScheme(Project project) {
        FieldConfigScheme global = null;
        for (FieldConfigScheme scheme : schemes) {
            List<Project> projects = scheme.getAssociatedProjectObjects();
            if (project != null && projects.stream().anyMatch(known -> known.getId().equals(project.getId()))) {
                return scheme;
            }
            if (projects.isEmpty() && global == null) {
                global = scheme;
            }
        }
        return global;
    }
}
