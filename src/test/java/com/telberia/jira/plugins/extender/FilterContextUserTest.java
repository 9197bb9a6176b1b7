/*
 * Before each test, TestHost is started afresh, user bob is added to the group integrations and
 * the restBehalf setting is switched on. Each test then calls /tokenTools/get with a contextUser
 * header. The permission refusal shows the call did not reach the endpoint as an administrator,
 * and a 200 shows it did. Settings changed inside a test are lost at the next restart, so no test
 * depends on another.
 */
package com.telberia.jira.plugins.extender;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.auditing.AuditingManager;
import com.atlassian.jira.auditing.RecordRequest;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.TestHost;

/**
 * REST calls with the contextUser header run as that user when the restBehalf setting is on: for a Jira admin always,
 * for a member of the delegation groups as those allow. /tokenTools/get answers "permission violation" to a non-admin.
 */
public class FilterContextUserTest {
    /**
     * Compared as the exact body, so any change to the refusal's wording or JSON layout fails
     * these checks.
     */
    private static final String DENIED = "{\"message\":\"permission violation\"}";
    private ExtenderConfiguration configuration;

    @Before
    public void start() throws Exception {
        configuration = TestHost.start(true).getComponent(ExtenderConfiguration.class);
        ApplicationUser bob = new ApplicationUser("bob", "Bob", "bob@example.com");
        ComponentAccessor.getUserManager().addUser(bob, "secret");
        ComponentAccessor.getGroupManager().addUserToGroup(bob, ComponentAccessor.getGroupManager().createGroup("integrations"));
        configuration.setRestBehalfOfAnotherUserConfiguration("true");
    }

    @After
    public void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void anAdminCallsAsTheContextUser() throws Exception {
        // Admin acting as bob is refused, which shows the call ran as the non-admin bob; with the
        // setting off, the same call returns 200 below.
        assertEquals(DENIED, call("admin", "admin", "bob").body);
        List<RecordRequest> records = ComponentAccessor.getComponent(AuditingManager.class).getRecords();
        // Exactly one audit record, because the host restarts before each test and only this call
        // acted on behalf of another.
        assertEquals(1, records.size());
        assertEquals("Executed REST API on behalf of", records.get(0).getSummary());

        configuration.setRestBehalfOfAnotherUserConfiguration("false");
        assertEquals(200, call("admin", "admin", "bob").status);
    }

    @Test
    public void anUnknownContextUserIsRefusedOrIgnoredAsSet() throws Exception {
        configuration.setRestBehalfUseCurrentUserIfContextNotExist("false");
        // With falling back to the caller switched off, an unknown context user gets 403 rather
        // than the endpoint's refusal body; with it on, the call runs as admin.
        assertEquals(403, call("admin", "admin", "ghost").status);
        configuration.setRestBehalfUseCurrentUserIfContextNotExist("true");
        assertEquals(200, call("admin", "admin", "ghost").status);
    }

    @Test
    public void delegationGroupsDecideWhatANonAdminMayCallAsAnother() throws Exception {
        assertEquals(DENIED, call("bob", "secret", "admin").body);
        // the restricted group may only make the listed Jira calls as another
        configuration.setGroupsList(Collections.singletonList("integrations"), "");
        // Listing integrations with an empty second argument still refuses bob, while
        // allRestApiGroup lets him act as admin and get 200.
        assertEquals(DENIED, call("bob", "secret", "admin").body);
        configuration.setGroupsList(Collections.singletonList("integrations"), "allRestApiGroup");
        assertEquals(200, call("bob", "secret", "admin").status);
    }

    private static TestHost.Reply call(String user, String password, String contextUser) throws Exception {
        return TestHost.call("GET", "/tokenTools/get", null, user, password, "contextUser", contextUser);
    }
}
