// Stand-in for Jira's VelocityRequestContextFactory: the context of the request being served.
package com.atlassian.jira.util.velocity;

import com.atlassian.jira.web.ExecutingHttpRequest;

public class VelocityRequestContextFactory {
    public VelocityRequestContext getJiraVelocityRequestContext() {
        return new VelocityRequestContext(ExecutingHttpRequest.get());
    }
}
