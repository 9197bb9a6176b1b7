/*
 * Exercises the scheme REST endpoints end to end. Each test registers fixtures through
 * ComponentAccessor managers or raw entity rows, reads the scheme back with a GET on its tools
 * path and, where the endpoint offers it, deletes entries or the whole scheme with DELETE and then
 * checks the managers. The host is started with the Bug issue type before every test and stopped
 * once after the class. Delete bodies carry the scheme in id and the entry in secondId, where -1
 * means the whole scheme. A missing scheme answers with a JSON message naming the id.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.layout.field.EditableDefaultFieldLayout;
import com.atlassian.jira.issue.fields.layout.field.EditableFieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutScheme;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutSchemeEntity;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeManager;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeEntity;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.operation.IssueOperation;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelScheme;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.permission.PermissionSchemeAttributeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.workflow.WorkflowSchemeManager;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

import standin.TestHost;

/** Show and delete jobs of the schemes, on a fresh licensed host each. */
public class SchemeToolsTest {
    /**
     * Issue type with id "1". Entries in this class key on that id, and secondId 1 in delete calls
     * picks its entry.
     */
    static final IssueType BUG = new IssueType("1", "Bug", "A problem", "/images/bug.png", false);
    /**
     * Issue operation 2, whose key the endpoint turns into the name View Issue.
     */
    static final IssueOperation VIEW = new IssueOperation(2L, "admin.issue.operations.view");

    /**
     * Runs before each test, so every test sees a host with BUG already added to the issue type
     * manager.
     */
    @Before
    public void start() throws Exception {
        TestHost.start(true);
        ComponentAccessor.getComponent(IssueTypeManager.class).addIssueType(BUG);
    }

    /**
     * Runs once after the last test; each test's host comes from the call in start().
     */
    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    /** A screen scheme 10: the default entry and View Issue, each on its own screen. */
    static FieldScreenScheme screenScheme() {
        // The null description is reported by the GET endpoint as an empty string.
        FieldScreenScheme scheme = new FieldScreenScheme(10L, "Bug Screen Scheme", null);
        // A null issue operation marks the default entry, which must survive the delete with
        // secondId 2.
        scheme.addFieldScreenSchemeItem(new FieldScreenSchemeItem(null, new FieldScreen(1L, "Default Screen", null)));
        scheme.addFieldScreenSchemeItem(new FieldScreenSchemeItem(VIEW, new FieldScreen(2L, "View Screen", "read only")));
        ComponentAccessor.getComponent(FieldScreenSchemeManager.class).addFieldScreenScheme(scheme);
        return scheme;
    }

    /**
     * Inserts one entity row through the delegator. Fields are alternating name and value
     * arguments that UtilMisc.toMap pairs up, e.g. "id", 1L, "scheme", 50L gives id=1 and
     * scheme=50.
     */
    static GenericValue row(String entity, Object... fields) {
        return ComponentAccessor.getComponent(DelegatorInterface.class).create(new GenericValue(entity, UtilMisc.toMap(fields)));
    }

    @Test
    public void screenSchemeIsShownThenLosesOneOperationThenIsDeleted() throws Exception {
        FieldScreenScheme scheme = screenScheme();
        // The GET reply names the scheme and lists one object per entry under issueOperations.
        JSONObject shown = new JSONObject(TestHost.call("GET", "/screenSchemeTools/10", null).body);
        assertEquals("Bug Screen Scheme", shown.getString("screenSchemeName"));
        assertEquals("", shown.getString("screenSchemeDescription"));
        JSONArray operations = shown.getJSONArray("issueOperations");
        assertEquals(2, operations.length());
        // Picks whichever of the two entries is not flagged isDefault, so the test does not depend
        // on the order of the array.
        JSONObject view = operations.getJSONObject(operations.getJSONObject(0).getBoolean("isDefault") ? 1 : 0);
        assertEquals("View Issue", view.getString("operationName"));
        assertEquals("View Screen", view.getString("screenName"));
        assertEquals(2, view.getLong("screenId"));

        // secondId 2 removes only the View Issue entry, which is checked on the scheme object
        // itself; the default entry with its null operation stays.
        assertEquals(200, TestHost.call("DELETE", "/screenSchemeTools/delete", "{\"id\":10,\"secondId\":2}").status);
        assertEquals(1, scheme.getFieldScreenSchemeItems().size());
        assertNull(scheme.getFieldScreenSchemeItems().iterator().next().getIssueOperation());
        // secondId -1 removes the whole scheme from the manager.
        assertEquals(200, TestHost.call("DELETE", "/screenSchemeTools/delete", "{\"id\":10,\"secondId\":-1}").status);
        assertNull(ComponentAccessor.getComponent(FieldScreenSchemeManager.class).getFieldScreenScheme(10L));
        // After deletion the same GET returns the not-found message instead of a scheme.
        assertEquals("{\"message\":\"Screen Schemes '10' not found\"}", TestHost.call("GET", "/screenSchemeTools/10", null).body);
    }

    @Test
    public void issueTypeScreenSchemeIsShownAndOnlyAnUnusedOneIsDeleted() throws Exception {
        IssueTypeScreenSchemeManager manager = ComponentAccessor.getComponent(IssueTypeScreenSchemeManager.class);
        // Scheme 20 is tied to project ONE and scheme 21 to none; the delete calls below treat
        // them differently.
        IssueTypeScreenScheme used = new IssueTypeScreenScheme(20L, "Used", "in a project", false);
        // The null issue type entry is the default; the entry for "1" binds BUG to screen scheme
        // 10.
        used.addEntity(new IssueTypeScreenSchemeEntity(null, screenScheme()));
        used.addEntity(new IssueTypeScreenSchemeEntity("1", screenScheme()));
        used.addProject(new Project(100L, "ONE", "One"));
        IssueTypeScreenScheme unused = new IssueTypeScreenScheme(21L, "Unused", null, false);
        manager.addIssueTypeScreenScheme(used);
        manager.addIssueTypeScreenScheme(unused);

        JSONObject shown = new JSONObject(TestHost.call("GET", "/issueTypeScreenSchemeTools/20", null).body);
        assertEquals("Used", shown.getString("issueTypeScreenSchemeName"));
        JSONArray issueTypes = shown.getJSONArray("issueTypes");
        // The default entry comes first in the reply, so Bug sits at index 1.
        JSONObject bug = issueTypes.getJSONObject(1);
        assertEquals("Bug", bug.getString("name"));
        // The icon is the issue type's relative path prefixed with the jira.baseurl application
        // property.
        assertEquals(ComponentAccessor.getApplicationProperties().getString("jira.baseurl") + "/images/bug.png", bug.getString("icon"));
        assertEquals("Bug Screen Scheme", bug.getString("screenSchemeName"));
        // The entry embeds the operations of its screen scheme, here the two from screenScheme().
        assertEquals(2, bug.getJSONArray("issueOperations").length());

        // The replies go unchecked, and the result is read from the manager. The whole-scheme
        // delete leaves the project-bound scheme 20 in place, secondId 1 then removes its Bug
        // entry, and the unused scheme 21 is deleted.
        TestHost.call("DELETE", "/issueTypeScreenSchemeTools/delete", "{\"id\":20,\"secondId\":-1}");
        TestHost.call("DELETE", "/issueTypeScreenSchemeTools/delete", "{\"id\":20,\"secondId\":1}");
        TestHost.call("DELETE", "/issueTypeScreenSchemeTools/delete", "{\"id\":21,\"secondId\":-1}");
        // Had the -1 call removed scheme 20, this lookup would return null and fail.
        assertEquals(1, manager.getIssueTypeScreenScheme(20L).getEntities().size());
        assertNull(manager.getIssueTypeScreenScheme(21L));
    }

    @Test
    public void fieldConfigurationSchemeIsShownWithTheDefaultConfigurationAndLosesAnEntry() throws Exception {
        FieldLayoutManager manager = ComponentAccessor.getComponent(FieldLayoutManager.class);
        // Default field layout 10000. The endpoint reports it for entries with no layout id and
        // for the system default scheme 0.
        manager.addFieldLayout(new EditableDefaultFieldLayout(10000L, "Default Field Configuration", null));
        manager.addFieldLayout(new EditableFieldLayout(40L, "Bug Configuration", "for bugs"));
        FieldLayoutScheme scheme = new FieldLayoutScheme(30L, "Bug Field Scheme");
        // An entry with neither issue type nor layout id, shown as the default configuration at
        // index 0.
        scheme.addEntity(new FieldLayoutSchemeEntity(null, null));
        scheme.addEntity(new FieldLayoutSchemeEntity("1", 40L));
        manager.addFieldLayoutScheme(scheme);

        JSONArray configurations = new JSONObject(TestHost.call("GET", "/fieldConfigurationSchemeTools/30", null).body)
                .getJSONArray("fieldConfigurations");
        assertEquals("Default Field Configuration", configurations.getJSONObject(0).getString("fieldConfigurationName"));
        assertEquals("Bug Configuration", configurations.getJSONObject(1).getString("fieldConfigurationName"));
        assertEquals("for bugs", configurations.getJSONObject(1).getString("fieldConfigurationDescription"));
        // Id 0 is not a stored scheme; the endpoint answers with the system default scheme built
        // on layout 10000.
        JSONObject systemDefault = new JSONObject(TestHost.call("GET", "/fieldConfigurationSchemeTools/0", null).body);
        assertEquals("System Default Field Configuration", systemDefault.getString("fieldConfigurationSchemesName"));
        assertEquals(10000, systemDefault.getJSONArray("fieldConfigurations").getJSONObject(0).getLong("fieldConfigurationId"));

        // secondId 1 drops the entry for issue type "1" and leaves the default entry; the later -1
        // call removes scheme 30.
        TestHost.call("DELETE", "/fieldConfigurationSchemeTools/delete", "{\"id\":30,\"secondId\":1}");
        assertEquals(1, scheme.getEntities().size());
        TestHost.call("DELETE", "/fieldConfigurationSchemeTools/delete", "{\"id\":30,\"secondId\":-1}");
        assertNull(manager.getMutableFieldLayoutScheme(30L));
    }

    @Test
    public void issueSecuritySchemeIsShownWithItsLevelsAndGrants() throws Exception {
        ComponentAccessor.getComponent(IssueSecuritySchemeManager.class)
                .addIssueSecurityLevelScheme(new IssueSecurityLevelScheme(50L, "Secret", null, 52L));
        IssueSecurityLevelManager levels = ComponentAccessor.getComponent(IssueSecurityLevelManager.class);
        levels.addSecurityLevel(new IssueSecurityLevel(51L, "Staff & friends", null, 50L));
        levels.addSecurityLevel(new IssueSecurityLevel(52L, "Staff", "employees only", 50L));
        // Two grants on level 52: a group with a parameter and a reporter grant without one. Level
        // 51 gets none.
        row("SchemeIssueSecurities", "id", 1L, "scheme", 50L, "security", 52L, "type", "group", "parameter", "staff");
        row("SchemeIssueSecurities", "id", 2L, "scheme", 50L, "security", 52L, "type", "reporter", "parameter", null);

        JSONObject shown = new JSONObject(TestHost.call("GET", "/issueSecuritySchemeTools/50", null).body);
        assertEquals("Secret", shown.getString("issueSecuritySchemeName"));
        JSONObject friends = shown.getJSONArray("issueSecurityLevels").getJSONObject(0);
        // Level names come back HTML-escaped, so & becomes &amp;.
        assertEquals("Staff &amp; friends", friends.getString("issueSecurityLevelName"));
        assertFalse(friends.getBoolean("issueSecurityLevelIsDefault"));
        assertEquals(0, friends.getJSONArray("issueSecurityLevelPermissions").length());
        JSONObject staff = shown.getJSONArray("issueSecurityLevels").getJSONObject(1);
        assertTrue(staff.getBoolean("issueSecurityLevelIsDefault"));
        // Grants are rendered as display text in row order, with the group parameter in bold.
        // org.json escapes / as \/ when writing the array.
        assertEquals("[\"Group (<b>staff<\\/b>)\",\"Reporter\"]", staff.getJSONArray("issueSecurityLevelPermissions").toString());
        // Descriptions form a separate object, keyed by level id as a string.
        assertEquals("employees only", shown.getJSONObject("descriptions").getString("52"));
        assertEquals("{\"message\":\"Issue Security Scheme '99' not found\"}", TestHost.call("GET", "/issueSecuritySchemeTools/99", null).body);
    }

    @Test
    public void notificationSchemeIsShownByEventAndLosesOneEntry() throws Exception {
        EventTypeManager events = ComponentAccessor.getComponent(EventTypeManager.class);
        events.addEventType(new EventType(1L, "Issue Created", "created", true));
        events.addEventType(new EventType(2L, "Issue Updated", "updated", true));
        // The scheme and its notifications exist only as entity rows written through the
        // delegator.
        row("NotificationScheme", "id", 60L, "name", "Default Notifications", "description", null);
        row("Notification", "id", 61L, "scheme", 60L, "eventTypeId", 1L, "type", "Current_Reporter", "parameter", null);
        row("Notification", "id", 62L, "scheme", 60L, "eventTypeId", 1L, "type", "Group_Dropdown", "parameter", "staff");

        JSONObject shown = new JSONObject(TestHost.call("GET", "/notificationSchemeTools/60", null).body);
        assertEquals("Default Notifications", shown.getString("notificationSchemeName"));
        // Event 1's grants come in row order: Current_Reporter shows as Reporter, and
        // Group_Dropdown as Group with the group name in bold.
        assertEquals("[\"Reporter\",\"Group (<b>staff<\\/b>)\"]", shown.getJSONObject("notificationEvents").getJSONArray("1").toString());
        // eventOrder lists every registered event type, including event 2, which has no
        // notifications.
        assertEquals("[1,2]", shown.getJSONArray("eventOrder").toString());
        // Event labels are the bold event name followed by (System).
        assertEquals("<b>Issue Updated</b> (System)", shown.getJSONObject("events").getString("2"));

        // Deleting a notification takes only its row id, with no secondId.
        assertEquals(200, TestHost.call("DELETE", "/notificationSchemeTools/delete", "{\"id\":62}").status);
        shown = new JSONObject(TestHost.call("GET", "/notificationSchemeTools/60", null).body);
        assertEquals("[\"Reporter\"]", shown.getJSONObject("notificationEvents").getJSONArray("1").toString());
        // A second delete of row 62 answers with the not-found message, because the first call
        // removed it.
        assertEquals("{\"message\":\"Notification '62' not found\"}", TestHost.call("DELETE", "/notificationSchemeTools/delete", "{\"id\":62}").body);
    }

    @Test
    public void permissionSchemeIsShownByCategoryWithItsGrants() throws Exception {
        row("PermissionScheme", "id", 70L, "name", "Default Permissions", "description", "all projects");
        row("SchemePermissions", "id", 71L, "scheme", 70L, "permissionKey", "ADMINISTER_PROJECTS", "type", "group", "parameter", "jira-administrators");
        row("SchemePermissions", "id", 72L, "scheme", 70L, "permissionKey", "ADMINISTER_PROJECTS", "type", "lead", "parameter", null);
        // An extra attribute on scheme 70; the endpoint lists it beside the permission grants
        // under its own key.
        ComponentAccessor.getComponent(PermissionSchemeAttributeManager.class).setAttribute(70L, "ADMINISTER_PROJECTS.extended.enabled", "true");

        JSONObject shown = new JSONObject(TestHost.call("GET", "/permissionSchemeTools/70", null).body);
        assertEquals("Default Permissions", shown.getString("permissionSchemeName"));
        assertEquals("all projects", shown.getString("permissionSchemeDescription"));
        JSONObject configurations = shown.getJSONObject("configurations");
        // Unlike in the security scheme, grants here read as Group: name and Project Lead, without
        // bold markup.
        assertEquals("[\"Group: jira-administrators\",\"Project Lead\"]", configurations.getJSONArray("ADMINISTER_PROJECTS").toString());
        // The attribute value "true" is shown as Enabled.
        assertEquals("[\"Enabled\"]", configurations.getJSONArray("ADMINISTER_PROJECTS.extended.enabled").toString());
        // The first category is PROJECTS, and its permissions object includes the granted key.
        JSONObject projects = shown.getJSONArray("categories").getJSONObject(0);
        assertEquals("PROJECTS", projects.getString("key"));
        assertTrue(projects.getJSONObject("permissions").has("ADMINISTER_PROJECTS"));
        assertEquals("{\"message\":\"Permission Scheme '99' not found\"}", TestHost.call("GET", "/permissionSchemeTools/99", null).body);
    }

    @Test
    public void workflowSchemeIsShownOverTheDefaultScheme() throws Exception {
        WorkflowSchemeManager manager = ComponentAccessor.getComponent(WorkflowSchemeManager.class);
        // Bug Flow is never created in this test, and the reply shows that mapping's workflow as
        // Not exist.
        long id = manager.createScheme("Bug Workflows", null, Collections.singletonMap("1", "Bug Flow")).getId();

        JSONObject shown = new JSONObject(TestHost.call("GET", "/workflowSchemeTools/" + id, null).body);
        assertEquals("Bug Workflows", shown.getString("workflowSchemeName"));
        JSONArray rows = shown.getJSONArray("workflowSchemes");
        // Two rows: the default row for unassigned issue types and the Bug row.
        assertEquals(2, rows.length());
        JSONObject bug = rows.getJSONObject(rows.getJSONObject(0).getBoolean("isDefault") ? 1 : 0);
        assertEquals("Bug", bug.getString("name"));
        assertEquals("Not exist", bug.getString("workflowName"));
        // Id 0 asks for the default workflow scheme, whose first row covers all unassigned issue
        // types.
        JSONObject defaultScheme = new JSONObject(TestHost.call("GET", "/workflowSchemeTools/0", null).body);
        assertEquals("All Unassigned Issue Types", defaultScheme.getJSONArray("workflowSchemes").getJSONObject(0).getString("name"));
        assertEquals("{\"message\":\"Workflow Scheme '99' not found\"}", TestHost.call("GET", "/workflowSchemeTools/99", null).body);
    }

    @Test
    public void issueTypeSchemeIsShownWithItsDefaultIssueType() throws Exception {
        IssueType task = new IssueType("2", "Task", null, "/images/task.png", false);
        ComponentAccessor.getComponent(IssueTypeManager.class).addIssueType(task);
        // A single FieldConfig 81 under the null key; its stored DefaultValue decides the scheme's
        // default issue type.
        FieldConfigScheme scheme = new FieldConfigScheme(80L, "Software Issue Types", null, "issuetype",
                Collections.singletonMap(null, new FieldConfig(81L)), null, null);
        ComponentAccessor.getComponent(IssueTypeSchemeManager.class).addScheme(scheme, Arrays.asList(BUG, task));
        // Stores issue type "2" (Task) as the default value of config 81, keyed by the config id
        // as a string.
        ComponentAccessor.getComponent(GenericConfigManager.class).create("DefaultValue", "81", "2");

        JSONObject shown = new JSONObject(TestHost.call("GET", "/issueTypeSchemeTools/80", null).body);
        assertEquals("Software Issue Types", shown.getString("issueTypeSchemeName"));
        assertEquals("2", shown.getString("issueTypeSchemeDefaultIssueTypeId"));
        // Unlike the issue type screen scheme reply, this icon URL has no base URL prefix.
        assertEquals("/images/task.png", shown.getString("issueTypeSchemeDefaultIssueTypeIconUrl"));
        JSONArray issueTypes = shown.getJSONArray("issueTypes");
        // Issue types keep the order given to addScheme, BUG then Task, and only Task is flagged
        // default.
        assertFalse(issueTypes.getJSONObject(0).getBoolean("isDefault"));
        assertTrue(issueTypes.getJSONObject(1).getBoolean("isDefault"));
        assertEquals("{\"message\":\"Issue Type Scheme '99' not found\"}", TestHost.call("GET", "/issueTypeSchemeTools/99", null).body);
    }
}
