// Stand-in for Jira's ExecutingHttpRequest: the HTTP request the current thread serves.
package com.atlassian.jira.web;

import javax.servlet.http.HttpServletRequest;

public final class ExecutingHttpRequest {
    private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();

    private ExecutingHttpRequest() {
    }

    public static HttpServletRequest get() {
        return request.get();
    }

    public static void set(HttpServletRequest httpRequest) {
        request.set(httpRequest);
    }
}
