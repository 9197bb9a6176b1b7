/*
 * Uses the same page detection as the exact-match condition but compares by prefix. The license is
 * checked first, and an invalid license hides the item outright. Otherwise, the "context" value
 * stored by init is split on commas, and the item shows when the current action name starts with
 * any listed value. The action name comes from the servlet path of the request context in the
 * default Velocity parameters. A blank context or any exception yields false.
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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class PageConditionStartsWith extends AbstractWebCondition {

    private static final Logger log = Logger.getLogger(PageConditionStartsWith.class);

    @Override
    public void init(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        // This check sits outside the try, so an exception from the helper is not caught by this
        // method.
        if (!toolsHelper.isLicenseIsValid()) {
            return false;
        }
        try {
            final String contextParam = params.get("context");
            if (StringUtils.isNotBlank(contextParam)) {

                final SimpleVelocityRequestContext simpleVelocityRequestContext = this.getSimpleVelocityRequestContext();
                String servletPath = simpleVelocityRequestContext.getRequestParameters().getServletPath();
                final String pageName = getPageName(servletPath);

                final String[] p = contextParam.split(",");
                // The first matching prefix wins and is logged at debug level; for example, page
                // "ViewIssueTypes" matches the value "View". An empty entry, as in "A,,B", matches
                // every page, because every string starts with the empty string. A trailing comma
                // adds no entry, since split drops trailing empty strings.
                for (String checkPageName : p) {
                    if (pageName.startsWith(checkPageName)) {
                        if (log.isDebugEnabled()) {
                            log.debug("pageName: " + pageName + " - checkPageName: " + checkPageName);
                        }
                        return true;
                    }
                }
                // No listed prefix matched the current page.
                return false;
            }
            return false;
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug(ExceptionUtils.getStackTrace(ex));
            }
            return false;
        }
    }

    // Action name from the last path segment, without ".jspa" and the command suffix
    private String getPageName(final String servletPath) {
        final int lastIndex = servletPath.lastIndexOf('/') + 1;
        // Only "!default" and "!add" are stripped here, so "Foo!edit" stays as it is, though it
        // still starts with "Foo".
        final String pageName = servletPath.substring(lastIndex).replace(".jspa", "");
        if (pageName.endsWith("!default")) {
            return pageName.replace("!default", "");
        } else if (pageName.endsWith("!add")) {
            return pageName.replace("!add", "");
        } else {
            return pageName;
        }
    }

    private Map<String, Object> getContextMap(final Map<String, Object> context) {
        final MapBuilder<String, Object> contextBuilder = MapBuilder.newBuilder(context);
        // Produces the default Velocity parameters for the current authentication context, which
        // hold the request context.
        return JiraVelocityUtils.getDefaultVelocityParams(contextBuilder.toMap(), jiraAuthenticationContext);
    }

    private SimpleVelocityRequestContext getSimpleVelocityRequestContext() {
        final Map<String, Object> context = getContextMap(new HashMap<String, Object>());
        // A null entry makes the caller's getRequestParameters call throw, which leads to false.
        return (SimpleVelocityRequestContext) context.get("requestContext");
    }

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final ToolsHelper toolsHelper;
    private Map<String, String> params;

    public PageConditionStartsWith(@JiraImport JiraAuthenticationContext jiraAuthenticationContext, ToolsHelper toolsHelper) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.toolsHelper = toolsHelper;
    }

}
