// Stand-in for Jira's JiraUserSessionTracker: the HTTP sessions of the users, in memory, by session id, in the order they began.
package com.atlassian.jira.web.session.currentusers;

import com.atlassian.jira.component.ComponentAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class JiraUserSessionTracker {
    private final Map<String, JiraUserSession> sessions = new LinkedHashMap<>();
    private final Map<String, HttpSession> httpSessions = new HashMap<>();

    /** The host's tracker (a component, so that a fresh host starts with no sessions). */
    public static JiraUserSessionTracker getInstance() {
        return ComponentAccessor.getComponent(JiraUserSessionTracker.class);
    }

    /** Records the HTTP session of a logged-in request, as the start notes it. */
    public synchronized void add(HttpSession session, String userName, String ipAddress) {
        httpSessions.put(session.getId(), session);
        add(session.getId(), session.getId(), userName, ipAddress);
    }

    /** Records a session of a user (userName null: not logged in) from an IP address. */
    public synchronized JiraUserSession add(String id, String aSessionId, String userName, String ipAddress) {
        JiraUserSession session = new JiraUserSession() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getASessionId() {
                return aSessionId;
            }

            @Override
            public String getUserName() {
                return userName;
            }

            @Override
            public String getIpAddress() {
                return ipAddress;
            }
        };
        sessions.put(id, session);
        return session;
    }

    /** Forgets the session; its HTTP session, or null. */
    synchronized HttpSession remove(String id) {
        sessions.remove(id);
        return httpSessions.remove(id);
    }

    public synchronized List<JiraUserSession> getSnapshot() {
        return new ArrayList<>(sessions.values());
    }
}
