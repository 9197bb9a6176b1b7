/*
 * Checks that workflow documentation settings are stored per user. A POST puts the URL-encoded
 * settings string in the path after the user name, and a GET returns it under settings.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestHost;

public class WorkflowDocumentationConfigurationApiTest {

    @BeforeClass
    public static void start() throws Exception {
        // The host is unlicensed, yet these endpoints still answer 200.
        TestHost.start(false);
        ComponentAccessor.getUserManager().addUser(new ApplicationUser("jdoe", "John Doe", "jdoe@example.com"), "secret");
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void settingsAreStoredForTheLoggedInUser() throws Exception {
        // %3Fconditions%3Dtrue decodes to ?conditions=true, which the GET then returns unchanged.
        assertEquals("{\"status\":\"done\"}", TestHost.call("POST", "/workflowDocumentation/admin/%3Fconditions%3Dtrue", null).body);
        assertEquals("?conditions=true", settings(TestHost.call("GET", "/workflowDocumentation/admin", null)));
        // jdoe, logged in with jdoe's own credentials, sees none of admin's settings.
        assertEquals("", settings(TestHost.call("GET", "/workflowDocumentation/jdoe", null, "jdoe", "secret")));

        // An empty value after the slash clears the stored settings.
        TestHost.call("POST", "/workflowDocumentation/admin/", null);
        assertEquals("", settings(TestHost.call("GET", "/workflowDocumentation/admin", null)));
    }

    private static String settings(TestHost.Reply reply) {
        assertEquals(reply.toString(), 200, reply.status);
        return new JSONObject(reply.body).getString("settings");
    }
}
