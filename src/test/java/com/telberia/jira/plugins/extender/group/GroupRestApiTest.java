/*
 * Checks the group membership endpoints /group/{name}/addUsers and /group/{name}/removeUsers. Each
 * takes a JSON list of user names and sorts every name into one outcome bucket instead of failing
 * the whole request. start creates user bob and the group "dev team", whose space is sent
 * URL-encoded as %20 in the path. The second test covers refusals: an unknown group, a blank group
 * name and a caller using bob's credentials.
 */
package com.telberia.jira.plugins.extender.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestHost;

public class GroupRestApiTest {
    private static GroupManager groups;
    private static ApplicationUser bob;

    @BeforeClass
    public static void start() throws Exception {
        TestHost.start(true);
        bob = new ApplicationUser(20001L, "bob", "bob", "Bob", "bob@example.com", true);
        ComponentAccessor.getUserManager().addUser(bob, "bob");
        groups = ComponentAccessor.getGroupManager();
        groups.createGroup("dev team");
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void usersAreAddedAndRemoved() throws Exception {
        // "nobody" is not a user, so it goes to usersNotExist while bob is added. Names rather
        // than keys are reported, and all three buckets are always present, even when empty.
        assertEquals("{\"usersNotExist\":[\"nobody\"],\"usersAddedToGroup\":[\"bob\"],\"usersAlreadyInGroup\":[]}",
                TestHost.call("POST", "/group/dev%20team/addUsers", "{\"users\":[\"bob\",\"nobody\"]}").body);
        assertTrue(groups.isUserInGroup(bob, "dev team"));
        // Adding an existing member is not an error. bob is reported under usersAlreadyInGroup and
        // nothing is added.
        assertEquals("{\"usersNotExist\":[],\"usersAddedToGroup\":[],\"usersAlreadyInGroup\":[\"bob\"]}",
                TestHost.call("POST", "/group/dev%20team/addUsers", "{\"users\":[\"bob\"]}").body);

        // admin is a user but was never put in the group, so removing admin reports
        // usersNotInGroup while bob is removed.
        assertEquals("{\"usersRemovedFromGroup\":[\"bob\"],\"usersNotExist\":[],\"usersNotInGroup\":[\"admin\"]}",
                TestHost.call("POST", "/group/dev%20team/removeUsers", "{\"users\":[\"bob\",\"admin\"]}").body);
        assertFalse(groups.isUserInGroup(bob, "dev team"));
    }

    @Test
    public void unknownOrEmptyGroupAndNonAdministratorAreRefused() throws Exception {
        // The expected text joins the HTTP status and the body, 500 followed by the message, as
        // produced by the response's toString.
        assertEquals("500 {\"message\":\"group 'qa' does not exist\"}",
                TestHost.call("POST", "/group/qa/addUsers", "{\"users\":[\"bob\"]}").toString());
        // A group name of a single space is refused like an unknown group, and the message quotes
        // the name unchanged.
        assertEquals("500 {\"message\":\"group ' ' does not exist\"}",
                TestHost.call("POST", "/group/%20/removeUsers", "{\"users\":[\"bob\"]}").toString());
        assertEquals("{\"message\":\"permission violation\"}",
                TestHost.call("POST", "/group/dev%20team/addUsers", "{\"users\":[\"bob\"]}", "bob", "bob").body);
        assertFalse(groups.isUserInGroup(bob, "dev team"));
    }
}
