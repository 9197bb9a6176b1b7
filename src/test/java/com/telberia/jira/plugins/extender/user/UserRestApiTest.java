/*
 * Tests the user REST resource for settings, properties, login records, activation and passwords,
 * using one fixture user and the German locale installed at startup. Settings are written one at a
 * time by PUT with a value array and read back together, and one stored preference is checked
 * directly in the preferences manager. Properties are checked both through the API and in the
 * user's property set, and login figures are produced through the login service before they are
 * read. The password test also calls as an ordinary user to see what such a user may change.
 */
package com.telberia.jira.plugins.extender.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestHost;

public class UserRestApiTest {
    /**
     * Kept for direct checks against the preference, property and login managers.
     */
    private static ApplicationUser bob;

    @BeforeClass
    public static void start() throws Exception {
        TestHost.start(true);
        bob = new ApplicationUser(20001L, "bob", "bob", "Bob", "bob@example.com", true);
        ComponentAccessor.getUserManager().addUser(bob, "bob");
        // Installing this locale makes de_DE an accepted language and adds it to the installed
        // languages list.
        ComponentAccessor.getLocaleManager().addInstalledLocale(Locale.GERMANY);
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void settingsAreChangedAndRead() throws Exception {
        // The message names the user by display name, not by user name.
        assertEquals("{\"message\":\"setting 'language' has been changed for user 'Bob'\"}",
                TestHost.call("PUT", "/user/bob/settings/language", "{\"value\":[\"de_DE\"]}").body);
        TestHost.call("PUT", "/user/bob/settings/timeZone", "{\"value\":[\"Europe/Berlin\"]}");
        TestHost.call("PUT", "/user/bob/settings/keyboardShortcuts", "{\"value\":[\"false\"]}");
        TestHost.call("PUT", "/user/bob/settings/issuePerPage", "{\"value\":[\"75\"]}");
        JSONObject settings = get("/user/bob/settings");
        // autoWatch is not set by this test and is expected to read true.
        assertEquals("de_DE Europe/Berlin false true 75", settings.getString("language") + " " + settings.getString("timeZone") + " "
                + settings.getBoolean("keyboardShortcuts") + " " + settings.getBoolean("autoWatch") + " " + settings.getLong("issuePerPage"));
        // keyboardShortcuts false is stored inverted, as the disabled preference being true.
        assertTrue(ComponentAccessor.getUserPreferencesManager().getExtendedPreferences(bob).getBoolean("user.keyboard.shortcuts.disabled"));

        assertEquals("{\"message\":\"new language 'fr_FR' is not installed\"}",
                TestHost.call("PUT", "/user/bob/settings/language", "{\"value\":[\"fr_FR\"]}").body);
        // An issues-per-page value of 1001 is refused, while 75 above was accepted.
        assertEquals("{\"message\":\"incorrect value\"}", TestHost.call("PUT", "/user/bob/settings/issuePerPage", "{\"value\":[\"1001\"]}").body);
        assertEquals("{\"message\":\"incorrect value\"}", TestHost.call("PUT", "/user/bob/settings/timeZone", "{\"value\":[\"Mars/Base\"]}").body);
        assertEquals("{\"message\":\"user 'nobody' does not exist\"}", TestHost.call("GET", "/user/nobody/settings", null).body);

        // The expected list has German first, with its display name taken from the locale, then
        // the default en marked isDefault.
        assertEquals("[{\"isDefault\":false,\"language\":\"de_DE\",\"languageName\":\"German (Germany)\"},"
                + "{\"isDefault\":true,\"language\":\"en\",\"languageName\":\"English\"}]",
                get("/user/settings/installedLanguages").getJSONArray("languages").toString());
        assertTrue(get("/user/settings/timeZones").getJSONArray("timeZones").toString().contains("\"timeZone\":\"Europe/Berlin\""));
    }

    @Test
    public void propertiesAreSetReadAndDeleted() throws Exception {
        // The value is stored in the user's property set under the key from the path.
        assertEquals("{\"message\":\"success\"}", TestHost.call("PUT", "/user/bob/properties/team", "{\"value\":\"ops\"}").body);
        assertEquals("ops", ComponentAccessor.getComponent(UserPropertyManager.class).getPropertySet(bob).getString("team"));
        // Reading a single property uses the singular path segment "property".
        assertEquals("{\"value\":\"ops\"}", TestHost.call("GET", "/user/bob/property/team", null).body);
        assertEquals("ops", get("/user/bob/properties").getJSONObject("properties").getString("team"));
        assertEquals("{\"message\":\"success\"}", TestHost.call("DELETE", "/user/bob/properties/team", null).body);
        assertFalse(ComponentAccessor.getComponent(UserPropertyManager.class).getPropertySet(bob).exists("team"));

        TestHost.Reply empty = TestHost.call("PUT", "/user/bob/properties/team", "{\"value\":\"\"}");
        // An empty value is refused with status 500; Reply.toString joins status and body with a
        // space.
        assertEquals("500 {\"message\":\"set properties value\"}", empty.toString());
        assertEquals("{\"message\":\"user does not exist\"}", TestHost.call("PUT", "/user/nobody/properties/team", "{\"value\":\"x\"}").body);
        assertEquals("{\"message\":\"user does not exist\"}", TestHost.call("GET", "/user/nobody/properties", null).body);
    }

    @Test
    public void loginPropertiesComeFromTheLoginRecords() throws Exception {
        LoginService logins = ComponentAccessor.getComponent(LoginService.class);
        // Two successful logins and one failed one; the endpoint is expected to report a login
        // count of 2 and 1 for both failure counters.
        logins.updateLastLoginTime(bob);
        logins.updateLastLoginTime(bob);
        logins.recordFailedLogin(bob);
        JSONObject login = get("/user/bob/properties/login");
        assertEquals("2 1 1", login.getLong("loginCount") + " " + login.getLong("totalFailedLoginCount") + " "
                + login.getLong("currentFailedLoginCountInMilliseconds"));
        assertNotNull(login.getString("previousLoginTimeDate"));
        assertEquals("{\"message\":\"user 'nobody' does not exist\"}", TestHost.call("GET", "/user/nobody/properties/login", null).body);
    }

    @Test
    public void usersAreDeactivatedAndActivated() throws Exception {
        ComponentAccessor.getUserManager().addUser(new ApplicationUser(20002L, "carol", "carol", "Carol", "carol@example.com", true), "carol");
        // Unknown users are skipped rather than failing the whole call, and the message says that
        // some were skipped.
        assertEquals("{\"deactivated\":[\"carol\"],\"skipped\":[\"nobody\"],\"message\":\"users deactivated, some users skipped\"}",
                TestHost.call("POST", "/user/deactivate", "{\"users\":[\"carol\",\"nobody\"]}").body);
        assertFalse(ComponentAccessor.getUserManager().getUserByName("carol").isActive());
        // The user deactivated above is activated again, while admin is reported as skipped.
        assertEquals("{\"activated\":[\"carol\"],\"skipped\":[\"admin\"],\"message\":\"users activated, some users skipped\"}",
                TestHost.call("POST", "/user/activate", "{\"users\":[\"carol\",\"admin\"]}").body);
        assertTrue(ComponentAccessor.getUserManager().getUserByName("carol").isActive());
        // An empty users list is refused with status 500.
        assertEquals("500 {\"message\":\"empty users list\"}", TestHost.call("POST", "/user/deactivate", "{\"users\":[]}").toString());
    }

    @Test
    public void passwordIsChangedByTheUserOrAnAdministrator() throws Exception {
        ComponentAccessor.getUserManager().addUser(new ApplicationUser(20003L, "dave", "dave", "Dave", "dave@example.com", true), "dave");
        // An ordinary user may not change another user's password but may change their own, after
        // which the new password authenticates.
        assertEquals("{\"message\":\"permission violation\"}",
                TestHost.call("PUT", "/user/bob/password", "{\"password\":\"x\"}", "dave", "dave").body);
        assertEquals("{\"message\":\"password has been changed\"}",
                TestHost.call("PUT", "/user/dave/password", "{\"password\":\"new\"}", "dave", "dave").body);
        assertNotNull(ComponentAccessor.getUserManager().authenticate("dave", "new"));
    }

    private static JSONObject get(String path) throws Exception {
        return new JSONObject(TestHost.call("GET", path, null).body);
    }
}
