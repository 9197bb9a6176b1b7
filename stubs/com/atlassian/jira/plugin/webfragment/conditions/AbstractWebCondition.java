// Stand-in for Jira's AbstractWebCondition: a condition decided from the logged-in user and the context's JiraHelper.
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

public abstract class AbstractWebCondition implements Condition {
    @Override
    public void init(Map<String, String> params) throws PluginParseException {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        // Jira reads user and helper from context entries; this stub builds both itself.
        return shouldDisplay(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), new JiraHelper(context));
    }

    public abstract boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper);
}
