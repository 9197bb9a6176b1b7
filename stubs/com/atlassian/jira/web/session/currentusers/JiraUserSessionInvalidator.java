// Stand-in for Jira's JiraUserSessionInvalidator: ends a user session, i.e. takes it out of the session tracker and
// invalidates its HTTP session, if the tracker holds one.
package com.atlassian.jira.web.session.currentusers;

import javax.servlet.http.HttpSession;

public class JiraUserSessionInvalidator {
    public void invalidateSession(String sessionId) {
        HttpSession session = JiraUserSessionTracker.getInstance().remove(sessionId);
        if (session != null) {
            session.invalidate();
        }
    }
}
