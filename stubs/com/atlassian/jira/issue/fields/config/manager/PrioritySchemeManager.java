// Stand-in for Jira's PrioritySchemeManager: the priority schemes put in; a project uses the scheme
// associated with it, else a scheme with no projects (the default).
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.project.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrioritySchemeManager {
    private final List<FieldConfigScheme> schemes = new CopyOnWriteArrayList<>();

    public void addScheme(FieldConfigScheme scheme) {
        schemes.removeIf(known -> known.getId().equals(scheme.getId()));
        schemes.add(scheme);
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
