/*
 * Shows the classic transition view fragment on a project page when ToolsHelper says that project
 * should use the classic view and the project passes the configured filter. An empty project list
 * lets every project through; otherwise the project key must be listed, so with ["ABC"]
 * configured, project "XYZ" is hidden. A null helper or a missing project gives false.
 */
package com.telberia.jira.plugins.extender.condition;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.List;

import org.apache.log4j.Logger;

public class IssueViewOldTransitionsConfigurationEnable extends AbstractWebCondition {

    private final ExtenderConfiguration configuration;

    private final ToolsHelper toolsHelper;

    private static final Logger log = Logger.getLogger(IssueViewOldTransitionsConfigurationEnable.class);

    public IssueViewOldTransitionsConfigurationEnable(ExtenderConfiguration configuration, ToolsHelper toolsHelper) {
        this.configuration = configuration;
        this.toolsHelper = toolsHelper;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        Project project = jiraHelper != null && jiraHelper.getProject() != null ? jiraHelper.getProject() : null;
        boolean showClassicView = project != null && toolsHelper.shouldDisplayClassicTransitionView(project);

        if (project != null && showClassicView) {
            List<String> projects = configuration.getIssueViewOldTransitionProject();

            return projects.isEmpty() || projects.contains(project.getKey());
        }

        return false;
    }
}
