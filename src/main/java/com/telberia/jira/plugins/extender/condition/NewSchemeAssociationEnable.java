/*
 * Jira web-fragment condition that keeps the fragment it guards hidden, since its display check
 * returns false whatever user or page context Jira passes in.
 */
package com.telberia.jira.plugins.extender.condition;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

public class NewSchemeAssociationEnable extends AbstractWebCondition {
    private final ExtenderConfiguration configuration;
    private final ToolsHelper toolsHelper;

    public NewSchemeAssociationEnable(ExtenderConfiguration configuration, ToolsHelper toolsHelper) {
        this.configuration = configuration;
        this.toolsHelper = toolsHelper;
    }

    /**
     * The arguments are never read, so a null user or helper is accepted, and anonymous and
     * logged-in callers get the same false result.
     */
    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        return false;
    }
}
