// Stand-in for Jira's AffectedProject: the project an audit record is about.
package com.atlassian.jira.auditing;

import com.atlassian.jira.project.Project;

public class AffectedProject {
    private final Project project;

    public AffectedProject(Project project) {
        this.project = project;
    }
}
