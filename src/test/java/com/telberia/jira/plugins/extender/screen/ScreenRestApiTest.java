/*
 * Exercises the screen and field configuration REST resources through the test host. Class setup
 * creates a single-choice select custom field, an empty screen with id 1, a screen with id 2 whose
 * one tab holds summary and that field, and field configuration 10100 with three items. The tests
 * read the screen as JSON, page through all screens, export screens and field configurations as
 * semicolon-separated CSV, and delete a field configuration, checking the not-found messages for
 * unknown ids. The custom field is kept in a static field because its generated id appears in the
 * expected CSV rows.
 */
package com.telberia.jira.plugins.extender.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.EditableFieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestHost;

/** Screens (JSON, CSV) and field configurations (CSV, delete). */
public class ScreenRestApiTest {
    private static CustomField team;

    @BeforeClass
    public static void start() throws Exception {
        TestHost.start(true);
        CustomFieldManager fields = ComponentAccessor.getCustomFieldManager();
        // The type key is the built-in single select, whose display name the screen JSON reports
        // as fieldType.
        team = fields.createCustomField("Team", "who", fields.getCustomFieldType("com.atlassian.jira.plugin.system.customfieldtypes:select"), null, null, null);
        // A screen without tabs: it adds to the paged total but gives no rows in the CSV export.
        ComponentAccessor.getFieldScreenManager().addFieldScreen(new FieldScreen(1L, "Empty Screen", null));
        FieldScreen screen = new FieldScreen(2L, "Bug Screen", "for bugs");
        FieldScreenTab tab = new FieldScreenTab(20L, "Main", 0);
        tab.addFieldScreenLayoutItem("summary");
        tab.addFieldScreenLayoutItem(team.getId());
        screen.addTab(tab);
        ComponentAccessor.getFieldScreenManager().addFieldScreen(screen);

        EditableFieldLayout layout = new EditableFieldLayout(10100L, "Bug configuration", null);
        // As the expected CSV shows, the third argument is the hidden flag and the fourth the
        // required flag, so summary is required and not hidden.
        layout.addFieldLayoutItem(new FieldLayoutItem(systemField("summary"), "", false, true, "jira-text-renderer"));
        // Team is hidden and not required; its description "who" is the same as the custom field's
        // own description, and the CSV reports it as set in Custom Field, while description's
        // "what" is reported as set in Field Configuration.
        layout.addFieldLayoutItem(new FieldLayoutItem(team, "who", true, false, "jira-text-renderer"));
        layout.addFieldLayoutItem(new FieldLayoutItem(systemField("description"), "what", false, false, "atlassian-wiki-renderer"));
        ComponentAccessor.getFieldLayoutManager().addFieldLayout(layout);
    }

    /**
     * Looks up a system field by id and casts it, because layout items take orderable fields.
     */
    private static OrderableField systemField(String id) {
        return (OrderableField) ComponentAccessor.getFieldManager().getField(id);
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void screenIsShownWithItsTabsAndFields() throws Exception {
        JSONObject tab = new JSONObject(TestHost.call("GET", "/screen/id/2", null).body).getJSONArray("tabs").getJSONObject(0);
        assertEquals("Main", tab.getString("name"));
        JSONArray fields = tab.getJSONArray("fields");
        // similar compares JSON objects without regard to key order, so the whole first entry is
        // checked; its position is 0 because summary was the first item added to the tab.
        assertTrue(fields.getJSONObject(0).similar(new JSONObject("{\"fieldId\":\"summary\",\"fieldName\":\"Summary\",\"fieldPosition\":0,\"fieldType\":\"System field\"}")));
        assertEquals("Select List (single choice)", fields.getJSONObject(1).getString("fieldType"));
        assertEquals("{\"message\":\"screen with id '9' not found\"}", TestHost.call("GET", "/screen/id/9", null).body);

        // With startAt=1 and maxResults=1 the empty screen (id 1) is skipped and only the bug
        // screen is returned, while total still counts both screens.
        JSONObject page = new JSONObject(TestHost.call("GET", "/screen/all?startAt=1&maxResults=1", null).body);
        assertEquals(2, page.getInt("total"));
        assertEquals("Bug Screen", page.getJSONArray("screens").getJSONObject(0).getString("name"));
        assertEquals("Main", page.getJSONArray("screens").getJSONObject(0).getJSONArray("tabs").getJSONObject(0).getString("name"));
    }

    @Test
    public void screensAreExportedAsCsv() throws Exception {
        // There is one row per field on a tab, with its position in that tab. The empty screen
        // adds no rows, and every line, the header included, ends in a newline.
        assertEquals("screenId;screenName;screenDescription;screenTabName;customFieldPosition;customFieldId;customFieldName\n"
                + "2;Bug Screen;for bugs;Main;0;summary;Summary\n2;Bug Screen;for bugs;Main;1;" + team.getId() + ";Team\n",
                TestHost.call("GET", "/fieldScreenExport/csv", null).body);
    }

    @Test
    public void fieldConfigurationsAreExportedAsCsv() throws Exception {
        String header = "fieldConfigurationId;fieldConfigurationName;customFieldId;customFieldName;renderer;isRequired;isHidden;description;descriptionSetIn\n";
        String rows = "10100;Bug configuration;summary;Summary;jira-text-renderer;true;false;;\n"
                + "10100;Bug configuration;" + team.getId() + ";Team;jira-text-renderer;false;true;who;Custom Field\n"
                + "10100;Bug configuration;description;Description;atlassian-wiki-renderer;false;false;what;Field Configuration\n";
        assertEquals(header + rows, TestHost.call("GET", "/fieldConfigurationExport/csv/10100", null).body);
        // Without an id the export covers all field configurations; only the one made in setup is
        // expected, so the output equals the single-id export.
        assertEquals(header + rows, TestHost.call("GET", "/fieldConfigurationExport/csv", null).body);
        assertEquals("{\"message\":\"Field Configuration '5' not found\"}", TestHost.call("GET", "/fieldConfigurationExport/csv/5", null).body);
    }

    @Test
    public void fieldConfigurationIsDeleted() throws Exception {
        FieldLayoutManager layouts = ComponentAccessor.getFieldLayoutManager();
        // The test adds a configuration of its own, so deleting it leaves the one the export tests
        // read untouched.
        layouts.addFieldLayout(new EditableFieldLayout(10200L, "Unused", null));
        assertEquals(200, TestHost.call("DELETE", "/fieldConfigurationTools/delete", "{\"id\":10200}").status);
        assertNull(layouts.getFieldLayout(10200L));
        // Deleting the same id again reports it as not found, which shows the first call removed
        // it from the manager.
        assertEquals("{\"message\":\"Field Configuration '10200' not found\"}", TestHost.call("DELETE", "/fieldConfigurationTools/delete", "{\"id\":10200}").body);
    }
}
