/*
 * Tests the plugin's REST endpoints for custom fields, their configuration schemes and their
 * options. Before each test the host is started and a Bug issue type and project P (id 10000) are
 * added; the host is stopped once after the class. The tests call the endpoints through call() or
 * TestHost.call and check both the returned message and the state held by ComponentAccessor
 * managers. field(), scheme() and option() build fixtures and look up ids, all working on a
 * field's first configuration scheme.
 */
package com.telberia.jira.plugins.extender.customfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import standin.TestHost;

/** Custom fields, their configuration schemes and options, on a fresh licensed host each. */
public class CustomFieldOptionApiTest {
    /**
     * Prefix of the built-in field type keys; a short key such as "select" or "cascadingselect" is
     * appended to it.
     */
    static final String TYPES = "com.atlassian.jira.plugin.system.customfieldtypes:";

    @Before
    public void start() throws Exception {
        TestHost.start(true);
        // The addCustomField body below names these by issue type name Bug and project key P, so
        // both must exist first.
        ComponentAccessor.getComponent(IssueTypeManager.class).addIssueType(new IssueType("1", "Bug", "", "", false));
        ComponentAccessor.getProjectManager().addProject(new Project(10000L, "P", "Portal"));
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    /** A field of the type with one global configuration scheme. */
    static CustomField field(String name, String type) throws Exception {
        CustomFieldManager manager = ComponentAccessor.getCustomFieldManager();
        return manager.createCustomField(name, "", manager.getCustomFieldType(TYPES + type), null,
                Collections.<Project>emptyList(), Collections.<IssueType>singletonList(null));
    }

    /**
     * Id of the field's first scheme; it fails with an index error on a field that has none.
     */
    static long scheme(CustomField field) {
        return field.getConfigurationSchemes().get(0).getId();
    }

    /**
     * Searches the root options of the first scheme's only config and one level of their children,
     * which is as deep as a cascading select goes. The first exact value match wins, and no match
     * fails the test with an AssertionError carrying that value.
     */
    static long option(CustomField field, String value) {
        FieldConfigScheme scheme = field.getConfigurationSchemes().get(0);
        for (Option option : ComponentAccessor.getOptionsManager().getOptions(scheme.getOneAndOnlyConfig())) {
            if (option.getValue().equals(value)) {
                return option.getOptionId();
            }
            for (Option child : option.getChildOptions()) {
                if (child.getValue().equals(value)) {
                    return child.getOptionId();
                }
            }
        }
        throw new AssertionError(value);
    }

    /**
     * Parses the reply body as JSON; the tests that need the status code or the raw body use
     * TestHost.call directly.
     */
    static JSONObject call(String method, String path, String body) throws Exception {
        return new JSONObject(TestHost.call(method, path, body).body);
    }

    @Test
    public void fieldIsCreatedWithItsSchemeAndListed() throws Exception {
        JSONObject created = call("PUT", "/customField/addCustomField", "{\"fieldName\":\"Team\",\"fieldDescription\":\"who\","
                + "\"fieldTypeKey\":\"" + TYPES + "select\",\"issueTypes\":[\"Bug\"],\"projects\":[\"P\"]}");
        assertEquals("custom field 'Team' created", created.getString("message"));
        CustomField team = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(created.getString("customFieldId"));
        // The reply's configSchemeId is the scheme the new field was given.
        assertEquals(scheme(team), created.getLong("configSchemeId"));

        // Team is the only field on this host, so it is the first entry.
        JSONObject listed = call("GET", "/customField/all", null).getJSONArray("customFields").getJSONObject(0);
        assertEquals("Team", listed.getString("name"));
        assertEquals("who", listed.getString("description"));
        assertEquals("Select List (single choice)", listed.getString("type"));
        // The cast unboxes the Long, so that assertEquals(long, long) is chosen for comparison
        // with getLong.
        assertEquals((long) team.getIdAsLong(), listed.getLong("id"));

        JSONObject scheme = call("GET", "/customField/configScheme/field/" + team.getIdAsLong(), null)
                .getJSONArray("customFieldSchemes").getJSONObject(0);
        assertEquals("Default Configuration Scheme for Team", scheme.getString("name"));
        assertEquals("Bug", scheme.getJSONArray("issueTypes").getJSONObject(0).getString("name"));
        assertEquals("P", scheme.getJSONArray("associatedProjects").getJSONObject(0).getString("key"));

        JSONArray types = call("GET", "/customField/customFieldTypes", null).getJSONArray("customFieldTypes");
        assertTrue(types.toString().contains("{\"name\":\"Select List (cascading)\",\"description\":\"\",\"descriptorKey\":\"cascadingselect\""));
        assertEquals("field type key 'nope' does not exist",
                call("PUT", "/customField/addCustomField", "{\"fieldName\":\"X\",\"fieldTypeKey\":\"nope\"}").getString("message"));
    }

    @Test
    public void configSchemesAreAddedUpdatedAndRemoved() throws Exception {
        // Created with null contexts, the field has no scheme until the call below adds one: the
        // scheme list is empty again once that scheme is removed.
        CustomField team = ComponentAccessor.getCustomFieldManager().createCustomField("Team", null,
                ComponentAccessor.getCustomFieldManager().getCustomFieldType(TYPES + "select"), null, null, null);
        long schemeId = call("PUT", "/customField/addConfigScheme/" + team.getIdAsLong(), "{}").getLong("configSchemeId");
        JSONObject scheme = call("GET", "/customField/configScheme/field/" + team.getIdAsLong(), null)
                .getJSONArray("customFieldSchemes").getJSONObject(0);
        // A scheme added with an empty body is reported with the pseudo issue type id "global" and
        // no projects.
        assertEquals("global", scheme.getJSONArray("issueTypes").getJSONObject(0).getString("id"));
        assertEquals(0, scheme.getJSONArray("associatedProjects").length());

        // Projects are given here by id; "10000" resolves to project P, as the checks on the
        // stored scheme show.
        assertEquals("config scheme id '" + schemeId + "' was changed", call("PUT", "/customField/updateConfigScheme/" + schemeId,
                "{\"schemeName\":\"Portal only\",\"projects\":[\"10000\"]}").getString("message"));
        FieldConfigScheme updated = team.getConfigurationSchemes().get(0);
        assertEquals("Portal only", updated.getName());
        assertEquals("P", updated.getAssociatedProjectObjects().get(0).getKey());

        assertEquals("config scheme '" + schemeId + "' deleted", call("DELETE", "/customField/removeConfigScheme/" + schemeId, null).getString("message"));
        assertTrue(team.getConfigurationSchemes().isEmpty());
        // Deleting the same scheme again is reported instead of failing.
        assertEquals("config scheme don't exist", call("DELETE", "/customField/removeConfigScheme/" + schemeId, null).getString("message"));
        assertEquals("custom field id '1' does not exist", call("PUT", "/customField/addConfigScheme/1", "{}").getString("message"));
    }

    @Test
    public void optionsOfACascadingFieldAreAddedEditedAndRemoved() throws Exception {
        CustomField region = field("Region", "cascadingselect");
        long scheme = scheme(region);
        // The message lists the new values quoted, comma-separated, in the order they were sent.
        assertEquals("values 'Europe', 'Asia' added to " + scheme + " config scheme id",
                call("POST", "/customField/configScheme/addValue/" + scheme, "{\"optionName\":[\"Europe\",\"Asia\"]}").getString("message"));
        long europe = option(region, "Europe");
        // parentId makes Berlin and Paris children of Europe instead of new root options.
        call("POST", "/customField/configScheme/addValue/" + scheme, "{\"optionName\":[\"Berlin\",\"Paris\"],\"parentId\":" + europe + "}");
        JSONArray options = call("GET", "/customField/configScheme/getValue/" + scheme, null).getJSONArray("schemeOptions");
        assertEquals("Europe", options.getJSONObject(0).getString("name"));
        // Positions in this listing start at 1: Asia, the second root option, is position 2, and
        // Berlin, Europe's first child, is position 1.
        assertEquals(2, options.getJSONObject(1).getInt("position"));
        assertEquals("Paris", options.getJSONObject(0).getJSONArray("childOptions").getJSONObject(1).getString("name"));
        assertEquals(1, options.getJSONObject(0).getJSONArray("childOptions").getJSONObject(0).getInt("position"));
        assertEquals(0, options.getJSONObject(1).getJSONArray("childOptions").length());

        long asia = option(region, "Asia");
        String edit = "/customField/configScheme/editValue/" + scheme + "/option/";
        // Position 1 moves Asia to the front, which is why the first listed option below is the
        // renamed Asien.
        assertEquals("option '" + asia + "' changed (state: disabled, name: Asien, position: 1)",
                call("POST", edit + asia, "{\"name\":\"Asien\",\"disabled\":true,\"position\":1}").getString("message"));
        JSONObject first = call("GET", "/customField/configScheme/getValue/" + scheme, null).getJSONArray("schemeOptions").getJSONObject(0);
        assertEquals("Asien", first.getString("name"));
        assertTrue(first.getBoolean("disabled"));
        // The duplicate check ignores case, so "europe" clashes with the existing Europe.
        assertEquals("option named 'europe' in scheme config '" + scheme + "' already exist, please enter a different name",
                call("POST", edit + asia, "{\"name\":\"europe\"}").getString("message"));
        // An empty name counts as not given, and without position or disabled the edit is refused.
        assertEquals("please provide minimum one parameter - 'name', 'position' or 'disabled'",
                call("POST", edit + asia, "{\"name\":\"\"}").getString("message"));
        // Position 0 is rejected because positions here start at 1.
        assertEquals("please provide correct 'position' value", call("POST", edit + asia, "{\"position\":0}").getString("message"));
        long berlin = option(region, "Berlin");
        // Editing a child option needs the parentId of its actual parent; Europe is Berlin's
        // parent.
        call("POST", edit + berlin, "{\"name\":\"Munich\",\"parentId\":" + europe + "}");
        assertEquals("Munich", ComponentAccessor.getOptionsManager().findByOptionId(berlin).getValue());
        // Asia is not Berlin's parent, so the option is reported as missing under that parent.
        assertEquals("option '" + berlin + "' for provided parent option '" + asia + "' in scheme config '" + scheme + "' does not exist",
                call("POST", edit + berlin, "{\"name\":\"Rome\",\"parentId\":" + asia + "}").getString("message"));

        // Removing Europe also removes its child Berlin (now Munich), as the null lookup below
        // shows; the unknown id 999 is skipped, and one message reports the partial result.
        JSONObject removed = call("POST", "/customField/configScheme/removeValue", "{\"optionId\":[\"" + europe + "\",\"999\"]}");
        assertEquals("options deleted, some options skipped", removed.getString("message"));
        assertEquals("[\"999\"]", removed.getJSONArray("skipped").toString());
        assertNull(ComponentAccessor.getOptionsManager().findByOptionId(berlin));
        assertEquals("scheme config '5' does not exist", call("GET", "/customField/configScheme/getValue/5", null).getString("message"));
    }

    @Test
    public void fieldsAreDeletedByIdOrByAUniqueName() throws Exception {
        CustomField solo = field("Solo", "textfield");
        // Two fields share the name Twin, so deleting by that name is ambiguous and it is skipped;
        // only a unique name or an existing id is deleted.
        field("Twin", "textfield");
        field("Twin", "float");
        CustomField byId = field("By id", "float");
        JSONObject deleted = new JSONObject(TestHost.call("DELETE", "/customField/deleteCustomField",
                "{\"customField\":[\"Solo\",\"Twin\"," + byId.getIdAsLong() + ",\"1\"]}").body);
        // Each deleted entry is written as name followed by its string id in parentheses; the two
        // Twin fields remain, hence the count of 2.
        assertEquals("[\"Solo (" + solo.getId() + ")\",\"By id (" + byId.getId() + ")\"]", deleted.getJSONArray("deleted").toString());
        assertEquals("[\"Twin\",\"1\"]", deleted.getJSONArray("skipped").toString());
        assertEquals(2, ComponentAccessor.getCustomFieldManager().getCustomFieldObjects().size());
        assertEquals("no custom fields to delete", call("DELETE", "/customField/deleteCustomField", "{\"customField\":[]}").getString("message"));
    }

    @Test
    public void optionIsMovedToAPosition() throws Exception {
        CustomField size = field("Size", "select");
        OptionsManager options = ComponentAccessor.getOptionsManager();
        FieldConfigScheme scheme = size.getConfigurationSchemes().get(0);
        for (String value : new String[] {"S", "M", "L"}) {
            // The sequences are the character codes 83, 77 and 76, so ordered by sequence the
            // options read L, M, S.
            options.createOption(scheme.getOneAndOnlyConfig(), null, (long) value.charAt(0), value);
        }
        // Here "to" is a zero-based index, unlike the one-based position of editValue: S moves to
        // the front and L and M keep their order, giving [S, L, M].
        assertEquals(200, TestHost.call("POST", "/customFieldOptionsTools/move",
                "{\"id\":" + option(size, "S") + ",\"from\":" + scheme.getId() + ",\"to\":0}").status);
        List<Option> moved = options.getOptions(scheme.getOneAndOnlyConfig()).getRootOptions();
        assertEquals("[S, L, M]", moved.toString());
        // An unknown config id in from is reported as a message, not as an error status.
        assertEquals("{\"message\":\"Field Config '7' not found\"}", TestHost.call("POST", "/customFieldOptionsTools/move", "{\"id\":1,\"from\":7,\"to\":0}").body);
    }
}
