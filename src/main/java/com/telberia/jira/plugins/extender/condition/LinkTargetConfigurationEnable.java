/*
 * Shows its web item only when the stored link-target setting is the exact string "true" and the
 * helper's license check passes. Both collaborators come in through the constructor and are held
 * in final fields.
 */
package com.telberia.jira.plugins.extender.condition;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

public class LinkTargetConfigurationEnable extends AbstractWebCondition {
    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        // The match is case-sensitive, so "TRUE" or "yes" hide the item. The license check runs
        // only after the setting has matched.
        return (configuration.getLinkTargetConfiguration().equals("true") && toolsHelper.isLicenseIsValid());
    }

    private final ExtenderConfiguration configuration;
    private final ToolsHelper toolsHelper;

    public LinkTargetConfigurationEnable(ExtenderConfiguration configuration, ToolsHelper toolsHelper) {
        this.configuration = configuration;
        this.toolsHelper = toolsHelper;
    }
}
