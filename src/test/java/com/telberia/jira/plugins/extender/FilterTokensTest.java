/*
 * One TestHost is started for the whole class, and four settings are posted to /tokenTools/set
 * before any test runs. Both tests therefore share the same tokens and their usage counts. Each
 * call sends a login name or email with a token as the password, then checks the status or the
 * body.
 */
package com.telberia.jira.plugins.extender;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestHost;

/** REST calls that log in with a token made through /tokenTools: Basic user-or-email:token, before the host's login. */
public class FilterTokensTest {

    @BeforeClass
    public static void start() throws Exception {
        TestHost.start(true);
        ComponentAccessor.getUserManager().addUser(new ApplicationUser("jdoe", "John Doe", "jdoe@example.com"), "secret");
        // The ci token is limited to two patterns separated by an escaped newline: user paths for
        // GET, and /tokenTools/get with no method prefix. That is why a POST to the user path and
        // a call to /userDirectories/all are refused.
        token("{\"label\":\"ci\",\"userName\":\"jdoe\",\"token\":\"t-ci\",\"limitTo\":\"[get].*/user/.*\\\\n.*/tokenTools/get\"}");
        // A negative number of days makes the token already expired, so its first use is refused.
        token("{\"label\":\"old\",\"userName\":\"jdoe\",\"token\":\"t-old\",\"daysUntilExpiry\":\"-1\"}");
        token("{\"label\":\"anyone\",\"token\":\"t-any\"}");
        token("{\"collectUsageDetails\":true}");
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void aTokenLogsItsUserIn() throws Exception {
        assertEquals(200, TestHost.call("GET", "/user/jdoe/properties/login", null, "jdoe", "t-ci").status);
        // The email address logs in too; the refusal comes from the endpoint after the token was
        // accepted.
        assertEquals("{\"message\":\"permission violation\"}", TestHost.call("GET", "/tokenTools/get", null, "jdoe@example.com", "t-ci").body);

        JSONObject used = new JSONObject(TestHost.call("GET", "/tokenTools/get", null).body).getJSONArray("tokens").getJSONObject(0);
        // Two counted uses, the user path and the /tokenTools/get call just above, both made with
        // t-ci; index 0 is taken to be the ci token, the first one set.
        assertEquals(2, used.getInt("counter"));
        // a token made for no user logs in whoever names it
        assertEquals(200, TestHost.call("GET", "/tokenTools/get", null, "admin", "t-any").status);
    }

    @Test
    public void expiredLimitedAndUnknownTokensAreRefused() throws Exception {
        assertEquals(401, TestHost.call("GET", "/user/jdoe/properties/login", null, "jdoe", "t-old").status);
        assertEquals(401, TestHost.call("POST", "/user/jdoe/properties/login", "{}", "jdoe", "t-ci").status);
        assertEquals(401, TestHost.call("GET", "/userDirectories/all", null, "jdoe", "t-ci").status);
        assertEquals(401, TestHost.call("GET", "/user/jdoe/properties/login", null, "jdoe", "t-none").status);
        // A user-less token still needs an existing user name, and ghost does not exist, so the
        // call gets 401.
        assertEquals(401, TestHost.call("GET", "/user/jdoe/properties/login", null, "ghost", "t-any").status);
    }

    private static void token(String json) throws Exception {
        assertEquals(200, TestHost.call("POST", "/tokenTools/set", json).status);
    }
}
