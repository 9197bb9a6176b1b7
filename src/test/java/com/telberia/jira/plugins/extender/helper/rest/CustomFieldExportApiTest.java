/*
 * Tests the custom field export endpoints and the lock toggle using one select-list field, Team.
 * start gives Team a German translation of its name and description and places it on one tab of
 * one screen. The inventory is read both as JSON and as semicolon-separated CSV, and the
 * translations endpoint names each translation by its locale's display text. lockIsToggled posts
 * the toggle twice, so it ends unlocked and the CSV's isLocked false holds whichever order the
 * tests run in.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestHost;

/** The custom field inventory (JSON, CSV), one field's translations and the lock toggle. */
public class CustomFieldExportApiTest {
    /**
     * Shared by all tests: getId gives the string ID used as a JSON key and in the CSV, and
     * getIdAsLong gives the number used in request paths and in the numericId column.
     */
    private static CustomField team;

    @BeforeClass
    public static void start() throws Exception {
        TestHost.start(true);
        CustomFieldManager fields = ComponentAccessor.getCustomFieldManager();
        // The searcher and both context arguments are null. The inventory is expected to report
        // projectsCount 0 with isGlobal, isAllProjects and isAllIssueTypes all false, and the
        // CSV's searcherKey column stays empty.
        team = fields.createCustomField("Team", "who works on it",
                fields.getCustomFieldType("com.atlassian.jira.plugin.system.customfieldtypes:select"), null, null, null);
        ComponentAccessor.getComponent(LocaleManager.class).addInstalledLocale(Locale.GERMANY);
        // The translation covers both name and description; the inventory keys both by "de_DE".
        ComponentAccessor.getComponent(TranslationManager.class).setCustomFieldTranslation(team, Locale.GERMANY, "Mannschaft", "wer");
        // One screen with one tab holding the field gives screensCount 1.
        FieldScreen screen = new FieldScreen(1L, "Default Screen", null);
        FieldScreenTab tab = new FieldScreenTab(1L, "Field Tab", 0);
        tab.addFieldScreenLayoutItem(team.getId());
        screen.addTab(tab);
        ComponentAccessor.getFieldScreenManager().addFieldScreen(screen);
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void inventoryListsEachFieldWithItsScopeScreensAndTranslations() throws Exception {
        // The endpoint returns a JSON array, and Team, the only field created here, is expected at
        // index 0.
        JSONObject field = new org.json.JSONArray(TestHost.call("GET", "/customFieldExport/all", null).body).getJSONObject(0);
        assertEquals(team.getId(), field.getString("id"));
        assertEquals("Select List (single choice)", field.getString("type"));
        assertEquals(1, field.getInt("screensCount"));
        assertEquals(0, field.getInt("projectsCount"));
        assertFalse(field.getBoolean("isGlobal"));
        assertEquals("Mannschaft", field.getJSONObject("translations").getString("de_DE"));
        assertEquals("wer", field.getJSONObject("descriptionTranslations").getString("de_DE"));

        String csv = TestHost.call("GET", "/customFieldExport/csv", null).body;
        // The CSV is a header row followed by one row per field, with columns separated by ";" and
        // each line ending in a newline. Translations render as "locale: text", here "de_DE:
        // Mannschaft", and the empty searcherKey leaves two adjacent separators.
        assertEquals("id;name;description;type;typeKey;searcherKey;numericId;isLocked;projectsCount;screensCount;isAllProjects;"
                + "isAllIssueTypes;isGlobal;translations;descriptionTranslations\n" + team.getId() + ";Team;who works on it;"
                + "Select List (single choice);com.atlassian.jira.plugin.system.customfieldtypes:select;;" + team.getIdAsLong()
                + ";false;0;1;false;false;false;de_DE: Mannschaft;de_DE: wer\n", csv);
    }

    @Test
    public void translationsOfOneFieldAreNamedByLanguage() throws Exception {
        JSONObject translations = new JSONObject(TestHost.call("GET", "/customFieldExport/translations/" + team.getIdAsLong(), null).body);
        assertEquals("Team", translations.getString("name"));
        // The key is built from the JVM's default locale, so the expected name follows the locale
        // the test runs in; under an English default it is "German (Germany)".
        Locale shown = Locale.getDefault();
        String german = Locale.GERMANY.getDisplayLanguage(shown) + " (" + Locale.GERMANY.getDisplayCountry(shown) + ")";
        assertEquals("Mannschaft", translations.getJSONObject("translations").getString(german));
        // Numeric ID 1 is expected to match no custom field, which gives status 500.
        assertEquals(500, TestHost.call("GET", "/customFieldExport/translations/1", null).status);
    }

    @Test
    public void lockIsToggled() throws Exception {
        // The lock endpoint accepts only POST; a GET returns 405.
        assertEquals(405, TestHost.call("GET", "/uLock/customField/" + team.getIdAsLong(), null).status);
        // Each POST flips the lock. The first returns status locked with access level ADMIN, and
        // the second returns unlocked with LOCKED, leaving the field as it started.
        assertEquals("{\"ConfigurationItemAccessLevel\":\"ADMIN\",\"status\":\"locked\"}",
                TestHost.call("POST", "/uLock/customField/" + team.getIdAsLong(), null).body);
        assertTrue(new org.json.JSONArray(TestHost.call("GET", "/customFieldExport/all", null).body).getJSONObject(0).getBoolean("isLocked"));
        assertEquals("{\"ConfigurationItemAccessLevel\":\"LOCKED\",\"status\":\"unlocked\"}",
                TestHost.call("POST", "/uLock/customField/" + team.getIdAsLong(), null).body);
    }
}
