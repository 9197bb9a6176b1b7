// Part of the stand-in (no such type in Jira): the schemes of one system field (issue types, priorities) that its
// manager keeps; a project uses the scheme associated with it, else a scheme with no projects (the default).
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

final class FieldSchemes {
    private final List<FieldConfigScheme> schemes = new CopyOnWriteArrayList<>();
    private final String fieldId;

    FieldSchemes(String fieldId) {
        this.fieldId = fieldId;
    }

    /** Keeps the scheme (replacing one with its id), also as a "FieldConfigScheme" row (id, name, description, fieldid). */
    void add(FieldConfigScheme scheme) {
        schemes.removeIf(known -> known.getId().equals(scheme.getId()));
        schemes.add(scheme);
        DelegatorInterface rows = ComponentAccessor.getComponent(DelegatorInterface.class);
        rows.removeByAnd("FieldConfigScheme", UtilMisc.toMap("id", scheme.getId(), "fieldid", fieldId));
        rows.create(new GenericValue("FieldConfigScheme", UtilMisc.toMap("id", scheme.getId(), "name", scheme.getName(),
                "description", scheme.getDescription(), "fieldid", fieldId)));
    }

    List<FieldConfigScheme> all() {
        return new ArrayList<>(schemes);
    }

    FieldConfigScheme forProject(Project project) {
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
