/*
 * Controls the issue ID helper fragment using the extender configuration, the license and a
 * per-fragment "bindForUser" parameter. The helper setting must be "true" and the license valid.
 * Administrators then always see the fragment. Other users see it only when bindForUser is "yes"
 * and the share-with-users setting is "true", both matched ignoring case.
 */
package com.telberia.jira.plugins.extender.condition;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.Map;

import org.apache.log4j.Logger;

public class IssueIdHelperConfigurationEnable extends AbstractWebCondition {
    private static final Logger log = Logger.getLogger(IssueIdHelperConfigurationEnable.class);

    private final ExtenderConfiguration configuration;
    private final ToolsHelper toolsHelper;
    /**
     * Filled by init from the fragment's declared parameters; init must run before shouldDisplay,
     * which reads bindForUser from it.
     */
    private Map<String, String> params;

    public IssueIdHelperConfigurationEnable(ExtenderConfiguration configuration, ToolsHelper toolsHelper) {
        this.configuration = configuration;
        this.toolsHelper = toolsHelper;
    }

    @Override
    public void init(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        if (log.isDebugEnabled()) {
            log.debug("config: " + configuration.getConfigurationIssueIdHelperConfiguration());
            log.debug("isAdministrator: " + toolsHelper.isJiraAdministrator());
            log.debug("isLicenseIsValid: " + toolsHelper.isLicenseIsValid());
        }

        String bindForUser = this.params.get("bindForUser");

        // Example: for a non-administrator with setting "true", a valid license, bindForUser "YES"
        // and share setting "True", the result is true; with bindForUser "no" it is false. The
        // first setting is compared case-sensitively, unlike the last two.
        return configuration.getConfigurationIssueIdHelperConfiguration().equals("true") &&
                toolsHelper.isLicenseIsValid() && (
                    toolsHelper.isJiraAdministrator() ||
                        (!toolsHelper.isJiraAdministrator() &&
                            bindForUser.equalsIgnoreCase("yes") &&
                            configuration.getShareIssueIdHelperWithUsers().equalsIgnoreCase("true"))
                );
    }
}
