/*
 * Shows its item only when the setting that lets project administrators view workflow
 * documentation is exactly "true" and the license check passes. Both collaborators are
 * constructor-injected and final. At debug level, the setting and license state are logged before
 * the decision.
 */
package com.telberia.jira.plugins.extender.condition;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import org.apache.log4j.Logger;

public class ProjectAdministratorsCanViewWorkflowDocumentation extends AbstractWebCondition {
    private static final Logger log = Logger.getLogger(ProjectAdministratorsCanViewWorkflowDocumentation.class);

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        if (log.isDebugEnabled()) {
            // With debug on, each input is fetched twice per call: once for logging and once for
            // the returned result.
            log.debug("config: " + configuration.getProjectAdministratorsCanViewWorkflowDocumentation());
            log.debug("isLicenseIsValid: " + toolsHelper.isLicenseIsValid());
        }
        // The match is case-sensitive, and the second operand is skipped when the setting differs
        // from "true".
        return (configuration.getProjectAdministratorsCanViewWorkflowDocumentation().equals("true") && toolsHelper.isLicenseIsValid());
    }

    private final ExtenderConfiguration configuration;
    private final ToolsHelper toolsHelper;

    public ProjectAdministratorsCanViewWorkflowDocumentation(ExtenderConfiguration configuration, ToolsHelper toolsHelper) {
        this.configuration = configuration;
        this.toolsHelper = toolsHelper;
    }
}
