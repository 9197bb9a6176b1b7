/*
 * Shows its web item only when the stored Pac setting is the exact string "true" and the helper's
 * license check passes. The configuration and helper are injected through the constructor and kept
 * final.
 */
package com.telberia.jira.plugins.extender.condition;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

public class PacConfigurationEnable extends AbstractWebCondition {
    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        // The comparison is case-sensitive, and the license check is skipped once the setting
        // fails to match.
        return (configuration.getPacConfiguration().equals("true") && toolsHelper.isLicenseIsValid());
    }

    private final ExtenderConfiguration configuration;
    private final ToolsHelper toolsHelper;

    public PacConfigurationEnable(ExtenderConfiguration configuration, ToolsHelper toolsHelper) {
        this.configuration = configuration;
        this.toolsHelper = toolsHelper;
    }
}
