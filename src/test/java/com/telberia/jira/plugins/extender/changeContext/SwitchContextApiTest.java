/*
 * Before each test, TestHost is started afresh with user bob, and a default CookieManager is
 * installed. HttpURLConnection then keeps the session cookie that /session/validate sets, and
 * later calls sent without credentials carry it. The After method removes the cookie handler
 * before stopping the host, so no cookie reaches another test. The last test builds
 * SwitchContextProvider directly and renders its Velocity template from the map it returns.
 */
package com.telberia.jira.plugins.extender.changeContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.auditing.AuditingManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import standin.TestHost;
import standin.VelocityViews;

/** An administrator switches the browser session (its cookie) to another user and back; the page banner shows both. */
public class SwitchContextApiTest {
    private static final String DENIED = "{\"message\":\"permission violation\"}";

    @Before
    public void start() throws Exception {
        TestHost.start(true);
        ComponentAccessor.getUserManager().addUser(new ApplicationUser("bob", "Bob", "bob@example.com"), "secret");
        CookieHandler.setDefault(new CookieManager());
    }

    @After
    public void stop() throws Exception {
        CookieHandler.setDefault(null);
        TestHost.stop();
    }

    @Test
    public void theSessionSwitchesToAnotherUserAndBack() throws Exception {
        // The call without explicit credentials switches to bob; the reply gives bob's
        // administrator flags, both false.
        assertEquals("{\"isSystemAdministrator\":false,\"isAdministrator\":false}",
                TestHost.call("POST", "/session/validate", "{\"toUser\":\"bob\"}").body);
        assertEquals("Change user context", ComponentAccessor.getComponent(AuditingManager.class).getRecords().get(0).getSummary());
        // Sent with only the session cookie, the call now runs as bob and is refused.
        assertEquals(DENIED, session("GET", "/tokenTools/get").body);

        // Going back restores admin, so the same call passes; a second back, with no switch
        // active, fails with 500.
        assertEquals(200, session("GET", "/session/back").status);
        assertEquals(200, session("GET", "/tokenTools/get").status);
        assertEquals(500, session("GET", "/session/back").status);
    }

    @Test
    public void switchesToNobodyYourselfOrAHigherLevelAreRefused() throws Exception {
        assertEquals("{\"message\":\"User 'ghost' not exist.\"}", TestHost.call("POST", "/session/validate", "{\"toUser\":\"ghost\"}").body);
        assertEquals("{\"message\":\"It's You ... please choose another Jira user.\"}", TestHost.call("POST", "/session/validate", "{\"toUser\":\"admin\"}").body);
        // a Jira admin who is no system admin
        ComponentAccessor.getGroupManager().addUserToGroup(ComponentAccessor.getUserManager().getUserByName("bob"),
                ComponentAccessor.getGroupManager().createGroup("jira-admins-only"));
        // Granting ADMINISTER to bob's group makes him a Jira administrator but not a system
        // administrator, so his switch to admin is refused.
        ComponentAccessor.getGlobalPermissionManager().addPermission(GlobalPermissionKey.ADMINISTER, "jira-admins-only");
        assertEquals("{\"message\":\"You cannot switch to a user with a higher permission level than your own.\"}",
                TestHost.call("POST", "/session/validate", "{\"toUser\":\"admin\"}", "bob", "secret").body);
    }

    @Test
    public void theBannerNamesTheUserSwitchedFromAndTheCurrentOne() {
        // createBean has Spring build the provider and fill in its dependencies.
        SwitchContextProvider provider = ComponentAccessor.getComponent(AutowireCapableBeanFactory.class).createBean(SwitchContextProvider.class);
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(ComponentAccessor.getUserManager().getUserByName("bob"));
        // With a dashboard request made as admin while bob is logged in, user is admin and
        // currentUser is bob. Each is shown as the display name followed by the user name in
        // brackets.
        TestHost.request("/secure/Dashboard.jspa", "admin");
        Map<String, Object> context = provider.getContextMap(Collections.<String, Object>emptyMap());
        assertEquals("Administrator (admin)", context.get("user"));
        assertEquals("Bob (bob)", context.get("currentUser"));
        String html = VelocityViews.render("templates/panels/switch-user-back.vm", context);
        // The rendered banner must name both users as they appear in the map.
        assertTrue(html, html.contains("acting as Bob (bob)") && html.contains("Back to Administrator (admin)</a>"));

        // With a request that carries no user, user becomes the text not exist.
        TestHost.request("/secure/Dashboard.jspa", null);
        assertEquals("not exist", provider.getContextMap(Collections.<String, Object>emptyMap()).get("user"));
    }

    /**
     * A null user and password send no credentials, so only the session cookie identifies the
     * caller.
     */
    private static TestHost.Reply session(String method, String path) throws Exception {
        return TestHost.call(method, path, null, null, null);
    }
}
