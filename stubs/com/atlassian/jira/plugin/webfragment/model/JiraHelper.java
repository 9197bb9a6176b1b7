// Stand-in for Jira's JiraHelper: the context (issue, project ...) that a web item, panel or condition is shown in.
package com.atlassian.jira.plugin.webfragment.model;

import com.atlassian.jira.project.Project;

import java.util.Map;

public class JiraHelper {
    private final Map<String, Object> contextParams;

    public JiraHelper(Map<String, Object> contextParams) {
        this.contextParams = contextParams;
    }

    public Map<String, Object> getContextParams() {
        return contextParams;
    }

    /** The "project" of the context, or null. */
    public Project getProject() {
        Object project = contextParams.get("project");
        return project instanceof Project ? (Project) project : null;
    }
}
