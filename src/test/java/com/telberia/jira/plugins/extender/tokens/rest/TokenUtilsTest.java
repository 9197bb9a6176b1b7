/*
 * Tests the token REST resource: creating a token for a second, non-administrator user, reading it
 * back, editing its label and deleting it. It then checks the error messages for a missing token
 * field, an unknown user and a listing request by a user who lacks the rights for it.
 */
package com.telberia.jira.plugins.extender.tokens.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestHost;

public class TokenUtilsTest {

    @BeforeClass
    public static void start() throws Exception {
        TestHost.start(false);
        ComponentAccessor.getUserManager().addUser(new ApplicationUser("jdoe", "John Doe", "jdoe@example.com"), "secret");
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void tokensAreCreatedEditedAndDeleted() throws Exception {
        // The Java escapes leave the JSON text with "\\n", so limitTo holds a literal backslash
        // followed by n between the two patterns; the listing is expected to show them joined by
        // <br>. daysUntilExpiry is sent as a string.
        assertEquals(200, TestHost.call("POST", "/tokenTools/set", "{\"label\":\"ci\",\"userName\":\"jdoe\",\"limitTo\":\"/rest/api/.*\\\\n[get]/rest/x\",\"daysUntilExpiry\":\"5\"}").status);
        JSONObject token = tokens().getJSONObject(0);
        assertEquals("jdoe", token.getString("userKey"));
        assertEquals("John Doe", token.getString("userDisplayName"));
        assertEquals("/rest/api/.*<br>[get]/rest/x", token.getString("limitTo"));
        // Tokens are expected to be 32 characters long.
        assertEquals(32, token.getString("token").length());
        // An expiry of 5 days puts validUntil later than the current time in milliseconds.
        assertTrue(token.getLong("validUntil") > System.currentTimeMillis());

        // The edit body names only the token and the new label; the same body then serves for the
        // delete.
        String edit = "{\"token\":\"" + token.getString("token") + "\",\"label\":\"nightly\"}";
        assertEquals(200, TestHost.call("POST", "/tokenTools/edit", edit).status);
        assertEquals("nightly", tokens().getJSONObject(0).getString("label"));

        assertEquals(200, TestHost.call("DELETE", "/tokenTools/delete", edit).status);
        // With no tokens left, the get endpoint answers status empty instead of a tokens array.
        assertEquals("empty", new JSONObject(TestHost.call("GET", "/tokenTools/get", null).body).getString("status"));
    }

    @Test
    public void wrongRequestsAreRefused() throws Exception {
        assertEquals("{\"message\":\"field 'token' is required\"}", TestHost.call("POST", "/tokenTools/edit", "{\"label\":\"x\"}").body);
        assertEquals("{\"message\":\"User 'nobody' does not exist\"}", TestHost.call("POST", "/tokenTools/set", "{\"label\":\"x\",\"userName\":\"nobody\"}").body);
        // With the second user's credentials, listing tokens is refused.
        assertEquals("{\"message\":\"permission violation\"}", TestHost.call("GET", "/tokenTools/get", null, "jdoe", "secret").body);
    }

    private static JSONArray tokens() throws Exception {
        return new JSONObject(TestHost.call("GET", "/tokenTools/get", null).body).getJSONArray("tokens");
    }
}
