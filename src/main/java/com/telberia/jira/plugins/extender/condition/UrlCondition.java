/*
 * Shows its item when every comma-separated value of the "context" module parameter appears as a
 * whole slash-separated segment of the current request URL, and the license check passes. init
 * stores the parameters, and the URL comes from the request context in the default Velocity
 * parameters. Unlike the page conditions, a blank or missing context value yields true. An empty
 * URL or any exception yields false.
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class UrlCondition extends AbstractWebCondition {

    private static final Logger log = Logger.getLogger(UrlCondition.class);

    @Override
    public void init(Map<String, String> params) {
        // shouldDisplay reads this map; if init never ran, the resulting exception is caught there
        // and yields false.
        this.params = params;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        // The license gate sits outside the try, so its exceptions propagate to the caller.
        if (!toolsHelper.isLicenseIsValid()) {
            return false;
        }
        try {
            final String contextParam = params.get("context");
            if (StringUtils.isNotBlank(contextParam)) {

                final SimpleVelocityRequestContext simpleVelocityRequestContext = this.getSimpleVelocityRequestContext();
                String servletUrl = simpleVelocityRequestContext.getRequestParameters().getRequestURL();

                // A missing or empty URL hides the item whenever a context value is configured.
                if (servletUrl == null || servletUrl.equals("")) {
                    return false;
                }

                final String[] conditions = contextParam.split(",");
                final List<String> urlParams = Arrays.asList(servletUrl.split("/"));

                // every configured value must appear as a path segment of the URL
                for (String condition : conditions) {
                    if (!urlParams.contains(condition)) {
                        return false;
                    }
                }

                return true;
            }
            // With no usable context value, the item is shown to any licensed request.
            return true;
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug(ExceptionUtils.getStackTrace(ex));
            }
            return false;
        }
    }

    private Map<String, Object> getContextMap(final Map<String, Object> context) {
        final MapBuilder<String, Object> contextBuilder = MapBuilder.newBuilder(context);
        // Builds the default Velocity parameters for the current authentication context; the
        // request context is read from the result.
        return JiraVelocityUtils.getDefaultVelocityParams(contextBuilder.toMap(), jiraAuthenticationContext);
    }

    private SimpleVelocityRequestContext getSimpleVelocityRequestContext() {
        final Map<String, Object> context = getContextMap(new HashMap<>());
        return (SimpleVelocityRequestContext) context.get("requestContext");
    }

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final ToolsHelper toolsHelper;
    private Map<String, String> params;

    public UrlCondition(@JiraImport JiraAuthenticationContext jiraAuthenticationContext, ToolsHelper toolsHelper) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.toolsHelper = toolsHelper;
    }
}
