// Stand-in for Jira's CustomFieldUtils: builds the contexts of a configuration scheme; in the stand-in a
// context list is the list of its projects, and an empty list means all projects (global).
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import java.util.ArrayList;
import java.util.List;

public final class CustomFieldUtils {
    private CustomFieldUtils() {
    }

    public static List<Project> buildJiraIssueContexts(boolean global, Long[] projectIds, ProjectManager projectManager) {
        List<Project> contexts = new ArrayList<>();
        if (global || projectIds == null) {
            return contexts;
        }
        ProjectManager projects = projectManager != null ? projectManager : ComponentAccessor.getProjectManager();
        for (Long projectId : projectIds) {
            Project project = projects.getProjectObj(projectId);
            if (project != null) {
                contexts.add(project);
            }
        }
        return contexts;
    }
}
