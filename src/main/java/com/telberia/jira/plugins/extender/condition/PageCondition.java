/*
 * Decides visibility from the page being shown. init stores the module parameters, and
 * shouldDisplay reads the comma-separated "context" value from them. It derives an action name
 * from the request's servlet path and shows the item only when that name is one of the listed
 * values. The path comes from the request context in the default Velocity parameters, built by
 * getContextMap and fetched by getSimpleVelocityRequestContext. When the license check fails, only
 * pages whose names start with "Extender" can still match. Any exception hides the item.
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

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class PageCondition extends AbstractWebCondition {
    private static final Logger log = Logger.getLogger(PageCondition.class);

    @Override
    public void init(Map<String, String> params) {
        // shouldDisplay reads this map, so init must run first; otherwise the resulting exception
        // is caught there and the item is hidden.
        this.params = params;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        try {
            final String contextParam = params.get("context");
            if (StringUtils.isNotBlank(contextParam)) {

                final SimpleVelocityRequestContext simpleVelocityRequestContext = this.getSimpleVelocityRequestContext();
                String servletPath = simpleVelocityRequestContext.getRequestParameters().getServletPath();
                final String pageName = getPageName(servletPath);

                // The split has no trimming, so "A, B" yields " B", which never equals a page
                // name.
                final String[] p = contextParam.split(",");
                // With an invalid license, only pages named like "ExtenderX" go on to the list
                // check; every other page returns false here.
                if (!toolsHelper.isLicenseIsValid() && !(pageName.startsWith("Extender"))) {
                    return false;
                }
                // Exact, case-sensitive membership in the configured list.
                return ArrayUtils.contains(p, pageName);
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
        // Example: "/secure/admin/EditThing!edit.jspa" becomes "EditThing!edit.jspa", then
        // "EditThing!edit", then "EditThing". With no slash, the index is -1+1=0 and the whole
        // path is used. Only the first matching suffix, in the order default, add, edit, copy, is
        // removed.
        final int lastIndex = servletPath.lastIndexOf('/') + 1;
        final String pageName = servletPath.substring(lastIndex).replace(".jspa", "");
        if (pageName.endsWith("!default")) {
            return pageName.replace("!default", "");
        } else if (pageName.endsWith("!add")) {
            return pageName.replace("!add", "");
        } else if (pageName.endsWith("!edit")) {
            return pageName.replace("!edit", "");
        } else if (pageName.endsWith("!copy")) {
            return pageName.replace("!copy", "");
        } else {
            return pageName;
        }
    }

    private Map<String, Object> getContextMap(final Map<String, Object> context) {
        final MapBuilder<String, Object> contextBuilder = MapBuilder.newBuilder(context);
        // Builds the standard Velocity parameters for the current authentication context; the
        // request context is read from this map.
        return JiraVelocityUtils.getDefaultVelocityParams(contextBuilder.toMap(), jiraAuthenticationContext);
    }

    private SimpleVelocityRequestContext getSimpleVelocityRequestContext() {
        final Map<String, Object> context = getContextMap(new HashMap<String, Object>());
        // If the entry is null, the caller's getRequestParameters call throws, and shouldDisplay
        // catches it.
        return (SimpleVelocityRequestContext) context.get("requestContext");
    }

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final ToolsHelper toolsHelper;
    private Map<String, String> params;

    public PageCondition(@JiraImport JiraAuthenticationContext jiraAuthenticationContext, ToolsHelper toolsHelper) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.toolsHelper = toolsHelper;
    }

}
