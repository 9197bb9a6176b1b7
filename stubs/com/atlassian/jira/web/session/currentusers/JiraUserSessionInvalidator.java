// Stand-in for Jira's JiraUserSessionInvalidator: ends a user session, i.e. takes it out of the session tracker.
package com.atlassian.jira.web.session.currentusers;

public class JiraUserSessionInvalidator {
    public void invalidateSession(String sessionId) {
        JiraUserSessionTracker.getInstance().remove(sessionId);
    }
}
