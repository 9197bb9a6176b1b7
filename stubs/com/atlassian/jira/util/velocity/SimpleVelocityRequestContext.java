// Stand-in for Jira's SimpleVelocityRequestContext: a request's context with the request's path and URL.
package com.atlassian.jira.util.velocity;

import javax.servlet.http.HttpServletRequest;

public class SimpleVelocityRequestContext extends VelocityRequestContext {
    private final HttpServletRequest request;

    public SimpleVelocityRequestContext(HttpServletRequest request) {
        super(request);
        this.request = request;
    }

    public RequestParameters getRequestParameters() {
        return new RequestParameters(request.getServletPath(), request.getRequestURL().toString());
    }

    /** The path and URL of the request. */
    public static class RequestParameters {
        private final String servletPath;
        private final String requestURL;

        public RequestParameters(String servletPath, String requestURL) {
            this.servletPath = servletPath;
            this.requestURL = requestURL;
        }

        public String getServletPath() {
            return servletPath;
        }

        public String getRequestURL() {
            return requestURL;
        }
    }
}
