/*
 * Shows its item only when the switch-scheme preview setting is exactly "true", the current user
 * is a Jira administrator according to the helper, and the license check passes. The configuration
 * and helper are injected and final. All three inputs are logged at debug level before the
 * decision.
 */
package com.telberia.jira.plugins.extender.condition;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import org.apache.log4j.Logger;

public class SwitchSchemePreviewConfigurationEnable extends AbstractWebCondition {

    private static final Logger log = Logger.getLogger(SwitchSchemePreviewConfigurationEnable.class);

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        if (log.isDebugEnabled()) {
            log.debug("config: " + configuration.getSwitchSchemePreviewConfiguration());
            // These debug calls run the helper checks a second time, in addition to the evaluation
            // below.
            log.debug("isAdministrator: " + toolsHelper.isJiraAdministrator());
            log.debug("isLicenseIsValid: " + toolsHelper.isLicenseIsValid());
        }
        // The checks are evaluated in order (setting, administrator, license) and stop at the
        // first false, so later checks run only when earlier ones pass.
        return (configuration.getSwitchSchemePreviewConfiguration().equals("true") && toolsHelper.isJiraAdministrator() && toolsHelper.isLicenseIsValid());
    }

    private final ExtenderConfiguration configuration;
    private final ToolsHelper toolsHelper;

    public SwitchSchemePreviewConfigurationEnable(ExtenderConfiguration configuration, ToolsHelper toolsHelper) {
        this.configuration = configuration;
        this.toolsHelper = toolsHelper;
    }
}
