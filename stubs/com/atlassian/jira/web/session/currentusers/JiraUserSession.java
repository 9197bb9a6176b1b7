// Stand-in for Jira's JiraUserSession: one user session as the session tracker records it.
package com.atlassian.jira.web.session.currentusers;

public interface JiraUserSession {
    String getId();

    String getASessionId();

    String getUserName();

    String getIpAddress();
}
