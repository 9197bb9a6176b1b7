// Stand-in for Jira's PrioritySchemeManager: the priority schemes put in; a project uses the scheme
// associated with it, else a scheme with no projects (the default).
// Each scheme is also a "FieldConfigScheme" row (id, name, description, fieldid "priority").
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.project.Project;

public class PrioritySchemeManager {
    private final FieldSchemes schemes = new FieldSchemes("priority");

    public void addScheme(FieldConfigScheme scheme) {
        schemes.add(scheme);
    }

    public FieldConfigScheme getScheme(Project project) {
        return schemes.forProject(project);
    }
}
