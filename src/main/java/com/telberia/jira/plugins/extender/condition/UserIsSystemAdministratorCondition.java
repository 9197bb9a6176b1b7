/*
 * Shows its item only while the license check passes and the helper reports the user as a system
 * administrator. The license is checked first, and the administrator check runs only when it
 * passes.
 */
package com.telberia.jira.plugins.extender.condition;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

public class UserIsSystemAdministratorCondition extends AbstractWebCondition {


    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        return toolsHelper.isLicenseIsValid() && toolsHelper.isSystemAdministrator();
    }

    private final ToolsHelper toolsHelper;

    public UserIsSystemAdministratorCondition(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }
}
