/*
 * Shows its item only while the license check passes and the helper reports the user as a Jira
 * administrator. The license is tested first, so the administrator check is skipped when it fails.
 */
package com.telberia.jira.plugins.extender.condition;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

public class UserIsAdministratorCondition extends AbstractWebCondition {


    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        return toolsHelper.isLicenseIsValid() && toolsHelper.isJiraAdministrator();
    }
    private final ToolsHelper toolsHelper;

    public UserIsAdministratorCondition(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }
}
