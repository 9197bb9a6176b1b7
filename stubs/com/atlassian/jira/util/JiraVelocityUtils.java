// Stand-in for Jira's JiraVelocityUtils: the standard parameters of a page's template, here the given ones plus the request being served ("requestContext", null outside a request).
package com.atlassian.jira.util;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.velocity.SimpleVelocityRequestContext;
import com.atlassian.jira.web.ExecutingHttpRequest;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class JiraVelocityUtils {
    private JiraVelocityUtils() {
    }

    public static Map<String, Object> getDefaultVelocityParams(Map<String, Object> startingParams, JiraAuthenticationContext authenticationContext) {
        Map<String, Object> params = new HashMap<>(startingParams);
        HttpServletRequest request = ExecutingHttpRequest.get();
        params.put("requestContext", request == null ? null : new SimpleVelocityRequestContext(request));
        return params;
    }
}
