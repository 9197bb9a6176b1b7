/*
 * Decides whether the switch-back link is shown. It answers true only when the current session
 * carries a non-empty extender_default_user that names an existing user, which is the state the
 * switch endpoint leaves and the back endpoint clears. The session comes from the request context
 * in Jira's default velocity parameters, not from the method arguments, so without a request
 * context or session the answer is false.
 */
package com.telberia.jira.plugins.extender.condition;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraVelocityUtils;
import com.atlassian.jira.util.collect.MapBuilder;
import com.atlassian.jira.util.velocity.SimpleVelocityRequestContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ChangeContextBackCondition extends AbstractWebCondition {

    private static final Logger log = Logger.getLogger(ChangeContextBackCondition.class);

    private final JiraAuthenticationContext jiraAuthenticationContext;

    private final ToolsHelper toolsHelper;

    public ChangeContextBackCondition(@JiraImport JiraAuthenticationContext jiraAuthenticationContext, ToolsHelper toolsHelper) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.toolsHelper = toolsHelper;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        SimpleVelocityRequestContext simpleVelocityRequestContext = getSimpleVelocityRequestContext();
        if (simpleVelocityRequestContext != null && simpleVelocityRequestContext.getSession() != null) {
            Object param = simpleVelocityRequestContext.getSession().getAttribute("extender_default_user");
            // This is the same test the back endpoint applies, so the link appears when
            // /session/back would find a user to return to. A blanked value ("") hides it just
            // like a missing one.
            return param != null && !param.equals("") && toolsHelper.userExist(param.toString());
        }
        return false;
    }

    private Map<String, Object> getContextMap(Map<String, Object> context) {
        MapBuilder<String, Object> contextBuilder = MapBuilder.newBuilder(context);
        return JiraVelocityUtils.getDefaultVelocityParams(contextBuilder.toMap(), this.jiraAuthenticationContext);
    }

    /**
     * A new empty map is filled with default velocity parameters only to read "requestContext";
     * the cast requires that entry to be a SimpleVelocityRequestContext or null.
     */
    private SimpleVelocityRequestContext getSimpleVelocityRequestContext() {
        Map<String, Object> context = getContextMap(new HashMap<String, Object>());
        return (SimpleVelocityRequestContext) context.get("requestContext");
    }
}
