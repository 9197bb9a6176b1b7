// Stand-in for Jira's VelocityRequestContext: the parameters and session of a request.
package com.atlassian.jira.util.velocity;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class VelocityRequestContext {
    private final HttpServletRequest request;

    public VelocityRequestContext(HttpServletRequest request) {
        this.request = request;
    }

    public String getRequestParameter(String name) {
        return request.getParameter(name);
    }

    public HttpSession getSession() {
        return request.getSession();
    }
}
