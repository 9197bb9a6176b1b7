/*
 * Web condition that shows its fragment exactly when ToolsHelper reports a valid license, ignoring
 * the user and the helper context.
 */
package com.telberia.jira.plugins.extender.condition;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

public class LicenseIsValid extends AbstractWebCondition {

    private final ToolsHelper toolsHelper;

    public LicenseIsValid(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;

    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        return toolsHelper.isLicenseIsValid();
    }
}
