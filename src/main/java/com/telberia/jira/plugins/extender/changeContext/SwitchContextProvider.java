/*
 * Supplies web-fragment templates with details of an active user switch. It gets the request's
 * session from the "requestContext" entry of Jira's default velocity parameters and reads
 * extender_default_user, the original user's name that the switch endpoint stores. When that names
 * an existing user, it adds "user" for the original user and "currentUser" for the user now logged
 * in, each shown as display name followed by username in parentheses. Otherwise "user" is set to
 * "not exist" and "currentUser" is left out.
 */
package com.telberia.jira.plugins.extender.changeContext;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraVelocityUtils;
import com.atlassian.jira.util.collect.MapBuilder;
import com.atlassian.jira.util.velocity.SimpleVelocityRequestContext;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.plugin.web.ContextProvider;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SwitchContextProvider implements ContextProvider {

    private static final Logger log = Logger.getLogger(SwitchContextProvider.class);

    private final ToolsHelper toolsHelper;

    private final JiraAuthenticationContext jiraAuthenticationContext;

    public SwitchContextProvider(@JiraImport JiraAuthenticationContext jiraAuthenticationContext, ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
    }

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> context) {
        // A missing request context or session, as outside a web request, falls through to the
        // not-exist map.
        SimpleVelocityRequestContext simpleVelocityRequestContext = getSimpleVelocityRequestContext();
        if (simpleVelocityRequestContext != null && simpleVelocityRequestContext.getSession() != null) {
            Object userName = simpleVelocityRequestContext.getSession().getAttribute("extender_default_user");
            if (userName != null && !userName.equals("") && toolsHelper.userExist(userName.toString())) {
                ApplicationUser user = toolsHelper.getUserByName(userName.toString());
                ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

                // Entries are layered on a copy of the incoming context. The "does not exist"
                // texts are fallbacks for a lookup that returns null despite the existence check.
                return MapBuilder.<String, Object>newBuilder(context)
                        .add("user", user != null ? user.getDisplayName() + " (" + user.getName() + ")" : "user '" + userName + "' does not exist")
                        .add("currentUser", currentUser != null ? currentUser.getDisplayName() + " (" + currentUser.getName() + ")" : "user '" + userName + "' does not exist")
                        .toHashMap();
            } else {
                return this.returnEmptyUser(context);
            }
        } else {
            return returnEmptyUser(context);
        }
    }

    private Map<String, Object> returnEmptyUser(Map<String, Object> context) {
        return MapBuilder.<String, Object>newBuilder(context)
                .add("user", "not exist")
                .toHashMap();
    }

    private Map<String, Object> getMap(Map<String, Object> context) {
        MapBuilder<String, Object> contextBuilder = MapBuilder.newBuilder(context);
        return JiraVelocityUtils.getDefaultVelocityParams(contextBuilder.toMap(), this.jiraAuthenticationContext);
    }

    /**
     * Builds a fresh default velocity parameter map only to read its "requestContext" entry; the
     * cast requires that entry to be a SimpleVelocityRequestContext or null.
     */
    private SimpleVelocityRequestContext getSimpleVelocityRequestContext() {
        Map<String, Object> context = getMap(new HashMap<String, Object>());
        return (SimpleVelocityRequestContext) context.get("requestContext");
    }
}
