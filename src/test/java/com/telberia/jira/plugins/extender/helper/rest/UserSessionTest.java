/*
 * Checks the session endpoints against the JiraUserSessionTracker. They suggest live user names
 * and addresses matching a query, end sessions by user, by address or all at once, and an ended
 * session stops authenticating its cookie. Every test starts a fresh host filled with five
 * sessions and stops it afterwards.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.session.currentusers.JiraUserSession;
import com.atlassian.jira.web.session.currentusers.JiraUserSessionTracker;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.TestHost;

public class UserSessionTest {
    private JiraUserSessionTracker sessions;

    @Before
    public void start() throws Exception {
        TestHost.start(true);
        sessions = JiraUserSessionTracker.getInstance();
        // Two sessions for bob, one for bobby, whose name shares the prefix bob, and an anonymous
        // session s5 with a null user.
        sessions.add("s1", "a1", "bob", "10.0.0.1");
        sessions.add("s2", "a2", "bob", "10.0.0.2");
        sessions.add("s3", "a3", "bobby", "10.0.1.7");
        sessions.add("s4", "a4", "carol", "192.168.0.4");
        sessions.add("s5", "a5", null, "10.0.0.9");
    }

    @After
    public void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void liveSessionsAreSuggested() throws Exception {
        // Three addresses start with 10.0.0, but page_limit 2 keeps only the first two. The
        // matched prefix is wrapped in bold, and names stays empty for type ip.
        assertEquals("{\"names\":[],\"ips\":[{\"name\":\"10.0.0.1\",\"html\":\"<b>10.0.0</b>.1\"},{\"name\":\"10.0.0.2\",\"html\":\"<b>10.0.0</b>.2\"}]}",
                TestHost.call("GET", "/userSessions/getActualData?type=ip&query=10.0.0&page_limit=2", null).body);
        // bob appears once although it has two sessions, and bobby matches by prefix.
        assertEquals("{\"names\":[{\"name\":\"bob\",\"html\":\"<b>bob</b>\"},{\"name\":\"bobby\",\"html\":\"<b>bob</b>by\"}],\"ips\":[]}",
                TestHost.call("GET", "/userSessions/getActualData?type=name&query=bob&page_limit=10", null).body);
    }

    @Test
    public void sessionsAreEndedByUserByAddressOrAll() throws Exception {
        assertEquals(200, TestHost.call("DELETE", "/userSessions/clear", "{\"type\":\"user\",\"userName\":\"bob\"}").status);
        assertEquals("[10.0.0.9 null, 10.0.1.7 bobby, 127.0.0.1 admin, 192.168.0.4 carol]", live().toString());
        TestHost.call("DELETE", "/userSessions/clear", "{\"type\":\"ip\",\"ipAddress\":\"10.0.1.7\"}");
        assertEquals("[10.0.0.9 null, 127.0.0.1 admin, 192.168.0.4 carol]", live().toString());
        TestHost.call("DELETE", "/userSessions/clear", "{\"type\":\"all\"}");
        Set<String> left = live();
        // After type all, only the anonymous session and the admin session are left. The removals
        // make the check exact, and the failure message shows the whole set.
        assertTrue(left.toString(), left.remove("10.0.0.9 null") && left.remove("127.0.0.1 admin") && left.isEmpty());
    }

    @Test
    public void anEndedSessionNoLongerLogsItsUserIn() throws Exception {
        ComponentAccessor.getUserManager().addUser(new ApplicationUser("bob", "Bob", "bob@example.com"), "secret");
        CookieManager cookies = new CookieManager();
        // CookieManager becomes the JVM-wide default, so every following call shares one cookie
        // session until it is reset.
        CookieHandler.setDefault(cookies);
        try {
            // the administrator's browser session acts as bob
            TestHost.call("POST", "/session/validate", "{\"toUser\":\"bob\"}");
            assertEquals("{\"message\":\"permission violation\"}", TestHost.call("GET", "/tokenTools/get", null, null, null).body);
            // Cookies are off for the clearing call, so that call does not run in the session now
            // switched to bob.
            CookieHandler.setDefault(null);
            assertEquals(200, TestHost.call("DELETE", "/userSessions/clear", "{\"type\":\"user\",\"userName\":\"bob\"}").status);
            CookieHandler.setDefault(cookies);
            // The same cookie no longer logs anyone in, so the call without credentials gets 401.
            assertEquals(401, TestHost.call("GET", "/tokenTools/get", null, null, null).status);
        } finally {
            // Resetting the default handler keeps the cookie session from reaching later tests.
            CookieHandler.setDefault(null);
        }
    }

    /**
     * Each session becomes "address user" in a sorted set, so the expected strings do not depend
     * on tracker order.
     */
    private Set<String> live() {
        Set<String> live = new TreeSet<>();
        for (JiraUserSession session : sessions.getSnapshot()) {
            live.add(session.getIpAddress() + " " + session.getUserName());
        }
        return live;
    }
}
