// Stand-in for Jira's AbstractJiraContextProvider: a context provider fed the logged-in user and the context's JiraHelper.
package com.atlassian.jira.plugin.webfragment.contextproviders;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;

import java.util.Map;

public abstract class AbstractJiraContextProvider implements ContextProvider {
    @Override
    public void init(Map<String, String> params) throws PluginParseException {
    }

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> context) {
        // Jira reads user and helper from context entries; this stub builds both itself.
        return getContextMap(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), new JiraHelper(context));
    }

    public abstract Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper);
}
