/*
 * Shows its item only when the setting that lets project administrators view project documentation
 * is exactly "true" and the license check passes. The configuration and helper are injected and
 * held final. With debug enabled, both inputs are logged before the decision.
 */
package com.telberia.jira.plugins.extender.condition;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import org.apache.log4j.Logger;

public class ProjectAdministratorsCanViewProjectDocumentation extends AbstractWebCondition {
    private static final Logger log = Logger.getLogger(ProjectAdministratorsCanViewProjectDocumentation.class);

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        if (log.isDebugEnabled()) {
            // With debug on, both the getter and the license check run twice per call: once for
            // the log and once for the result.
            log.debug("config: " + configuration.getProjectAdministratorsCanViewProjectDocumentation());
            log.debug("isLicenseIsValid: " + toolsHelper.isLicenseIsValid());
        }
        // The match is case-sensitive, and the license check is evaluated only when the setting
        // equals "true".
        return (configuration.getProjectAdministratorsCanViewProjectDocumentation().equals("true") && toolsHelper.isLicenseIsValid());
    }

    private final ExtenderConfiguration configuration;
    private final ToolsHelper toolsHelper;

    public ProjectAdministratorsCanViewProjectDocumentation(ExtenderConfiguration configuration, ToolsHelper toolsHelper) {
        this.configuration = configuration;
        this.toolsHelper = toolsHelper;
    }
}
