/*
 * Checks the duplicate finder endpoints for ten kinds of Jira configuration object: screens,
 * screen schemes, issue type screen schemes, field configurations and their schemes, workflow
 * schemes, workflows, and notification, permission and issue security schemes. Before each test
 * the host is restarted, and the Bug and Task issue types and three system fields are registered.
 * Each test then builds three objects through the host managers or through raw entity rows.
 * assertPair drives the update, get, getOne and callDate endpoints, and compare fetches the
 * side-by-side table for the first and third object. A few tests then change a setting in
 * ExtenderConfiguration and check how the results change. The helpers at the end build the objects
 * and sort reply lists so that their order does not matter.
 */
package com.telberia.jira.plugins.extender.duplicates;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.SystemField;
import com.atlassian.jira.issue.fields.layout.field.EditableFieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutScheme;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutSchemeEntity;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeEntity;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelScheme;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.opensymphony.workflow.loader.WorkflowLoader;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

import standin.JiraStandIn;
import standin.TestHost;

/** Each finder lists the two alike objects and not the third; compare names what differs. */
public class DuplicatesTest {
    /**
     * Per-test handle, used to reach ExtenderConfiguration.
     */
    private JiraStandIn host;

    @Before
    public void start() throws Exception {
        // Runs before every test, so objects and settings made by one test do not reach the next.
        host = TestHost.start(true);
        IssueTypeManager issueTypes = ComponentAccessor.getComponent(IssueTypeManager.class);
        // The ids "1" for Bug and "2" for Task are used by the scheme entries below and appear as
        // names in the compare rows.
        issueTypes.addIssueType(new IssueType("1", "Bug", null, null, false));
        issueTypes.addIssueType(new IssueType("2", "Task", null, null, false));
        FieldManager fields = ComponentAccessor.getFieldManager();
        // Registering these fields lets field ids resolve to the names Summary, Description and
        // Assignee in compare rows.
        fields.addField(new SystemField("summary", "Summary", issue -> null));
        fields.addField(new SystemField("description", "Description", issue -> null));
        fields.addField(new SystemField("assignee", "Assignee", issue -> null));
    }

    @After
    public void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void screens() throws Exception {
        FieldScreenManager manager = ComponentAccessor.getFieldScreenManager();
        // Screens 1 and 2 hold the same fields, while screen 3 has assignee in place of
        // description.
        manager.addFieldScreen(screen(1L, "summary", "description"));
        manager.addFieldScreen(screen(2L, "summary", "description"));
        manager.addFieldScreen(screen(3L, "summary", "assignee"));
        assertPair("/screens", "duplicate", "1", "2", "3");
        JSONObject compare = compare("/screens", 1, 3);
        assertEquals("[[\"check\",\"check\",\"check\",\"error\",\"error\"]]", compare.get("tableRows").toString());
        // Each row here is a field present on only one side, with presence in screen 1 and then in
        // screen 3: Description only on 1, Assignee only on 3.
        assertEquals("[[\"Description\",\"check\",\"error\"],[\"Assignee\",\"error\",\"check\"]]", compare.get("tableRowsTwo").toString());

        // up to two differing fields still count as similar
        host.getComponent(ExtenderConfiguration.class).setNumberConfiguration("screensFields", "2");
        // Still time=1 and with no new update call, yet screen 3 is now expected to list both
        // other screens as similar.
        JSONObject third = new JSONObject(get("/screens/duplicates/getOne?id=3&time=1"));
        assertEquals("[1, 2]", ids(third.getJSONArray("similars")).toString());
    }

    @Test
    public void screenSchemes() throws Exception {
        FieldScreenManager screens = ComponentAccessor.getFieldScreenManager();
        for (long id = 1; id <= 3; id++) {
            // These are plain screens without tabs; the schemes only refer to them.
            screens.addFieldScreen(new FieldScreen(id, "Screen " + id, null));
        }
        FieldScreenSchemeManager manager = ComponentAccessor.getComponent(FieldScreenSchemeManager.class);
        // Schemes 10 and 11 both use screen 1 as default and screen 2 for create, while scheme 12
        // uses screen 3 for create.
        manager.addFieldScreenScheme(screenScheme(10L, screens.getFieldScreen(1L), screens.getFieldScreen(2L)));
        manager.addFieldScreenScheme(screenScheme(11L, screens.getFieldScreen(1L), screens.getFieldScreen(2L)));
        manager.addFieldScreenScheme(screenScheme(12L, screens.getFieldScreen(1L), screens.getFieldScreen(3L)));
        assertPair("/screenSchemes", "duplicate", "10", "11", "12");
        // The last two columns mark which compared scheme holds the entry, first 10 and then 12:
        // Screen 2 is only in 10, and Screen 3 is only in 12.
        assertRows(compare("/screenSchemes", 10, 12), "[admin.issue.operations.create, Screen 2, check, error]",
                "[admin.issue.operations.create, Screen 3, error, check]");
    }

    @Test
    public void issueTypeScreenSchemes() throws Exception {
        FieldScreenSchemeManager screenSchemes = ComponentAccessor.getComponent(FieldScreenSchemeManager.class);
        for (long id = 10; id <= 13; id++) {
            // The screen schemes must be registered before issueTypeScreenScheme looks them up by
            // id.
            screenSchemes.addFieldScreenScheme(new FieldScreenScheme(id, "SS " + id, null));
        }
        IssueTypeScreenSchemeManager manager = ComponentAccessor.getIssueTypeScreenSchemeManager();
        manager.addIssueTypeScreenScheme(issueTypeScreenScheme(20L, 10L, 11L));
        manager.addIssueTypeScreenScheme(issueTypeScreenScheme(21L, 10L, 11L));
        IssueTypeScreenScheme third = issueTypeScreenScheme(22L, 10L, 12L);
        // Scheme 22 also maps Task to SS 13, which gives the third row of the comparison.
        third.addEntity(new IssueTypeScreenSchemeEntity("2", screenSchemes.getFieldScreenScheme(13L)));
        manager.addIssueTypeScreenScheme(third);
        assertPair("/issueTypeScreenSchemes", "duplicate", "20", "21", "22");
        assertRows(compare("/issueTypeScreenSchemes", 20, 22), "[Bug, SS 11, check, error]", "[Bug, SS 12, error, check]",
                "[Task, SS 13, error, check]");
    }

    @Test
    public void fieldConfigurations() throws Exception {
        FieldLayoutManager manager = ComponentAccessor.getFieldLayoutManager();
        // Layouts 1 and 2 match; layout 3 hides summary and leaves it optional, makes description
        // required and uses the wiki renderer.
        manager.addFieldLayout(fieldLayout(1L, false, true, false, false, "jira-text-renderer"));
        manager.addFieldLayout(fieldLayout(2L, false, true, false, false, "jira-text-renderer"));
        manager.addFieldLayout(fieldLayout(3L, true, false, false, true, "atlassian-wiki-renderer"));
        assertPair("/fieldConfigurations", "duplicate", "1", "2", "3");
        // the renderers are the host's own, named by their modules
        assertRows(compare("/fieldConfigurations", 1, 3), "[Summary, Hidden, error, check]", "[Summary, Required, check, error]",
                "[Description, Required, error, check]", "[Description, Renderer, Default Text Renderer, Wiki Style Renderer]");
    }

    @Test
    public void fieldConfigurationSchemes() throws Exception {
        FieldLayoutManager manager = ComponentAccessor.getFieldLayoutManager();
        for (long id = 10; id <= 13; id++) {
            manager.addFieldLayout(new EditableFieldLayout(id, "FC " + id, null));
        }
        manager.addFieldLayoutScheme(fieldLayoutScheme(20L, 10L, 11L));
        manager.addFieldLayoutScheme(fieldLayoutScheme(21L, 10L, 11L));
        FieldLayoutScheme third = fieldLayoutScheme(22L, 10L, 12L);
        // The extra Task entry exists only in scheme 22.
        third.addEntity(new FieldLayoutSchemeEntity("2", 13L));
        manager.addFieldLayoutScheme(third);
        assertPair("/fieldConfigurationSchemes", "duplicate", "20", "21", "22");
        assertRows(compare("/fieldConfigurationSchemes", 20, 22), "[Bug, FC 11, check, error]", "[Bug, FC 12, error, check]",
                "[Task, FC 13, error, check]");
    }

    @Test
    public void workflowSchemes() throws Exception {
        WorkflowSchemeManager manager = ComponentAccessor.getComponent(WorkflowSchemeManager.class);
        // Scheme ids are assigned by the host, so they are passed to assertPair as strings.
        long one = manager.createScheme("WS 1", null, mappings("1", "wf-b")).getId();
        long two = manager.createScheme("WS 2", null, mappings("1", "wf-b")).getId();
        // The third scheme maps Bug to wf-c instead of wf-b and adds Task to wf-d.
        Map<String, String> mappings = mappings("1", "wf-c");
        mappings.put("2", "wf-d");
        long three = manager.createScheme("WS 3", null, mappings).getId();
        assertPair("/workflowSchemes", "duplicate", "" + one, "" + two, "" + three);
        assertRows(compare("/workflowSchemes", one, three), "[Bug, wf-b, check, error]", "[Bug, wf-c, error, check]",
                "[Task, wf-d, error, check]");
    }

    @Test
    public void workflows() throws Exception {
        StatusManager statuses = ComponentAccessor.getComponent(StatusManager.class);
        for (String id : Arrays.asList("1", "2", "3")) {
            // These statuses are referenced by the step metadata of the workflows below.
            statuses.addStatus(new Status(id, "Status " + id, null, null));
        }
        WorkflowManager manager = ComponentAccessor.getComponent(WorkflowManager.class);
        // wf-a and wf-b use the same statuses in reverse step order, and wf-c uses status 3; this
        // finder flags "similar", so getOne lists "similars" instead of "clones".
        manager.createWorkflow(null, workflow("wf-a", "1", "2"));
        manager.createWorkflow(null, workflow("wf-b", "2", "1"));
        manager.createWorkflow(null, workflow("wf-c", "1", "3"));
        assertPair("/workflows", "similar", "wf-a", "wf-b", "wf-c");

        // drafts count only when the setting says so
        manager.createDraftWorkflow(null, "wf-c");
        host.getComponent(ExtenderConfiguration.class).setNumberConfiguration("workflowsCompareDrafts", "1");
        // A new update with time=2 is needed after the setting change; the draft of wf-c is then
        // expected first among the similars, as wf-c with draft true.
        TestHost.call("POST", "/workflows/duplicates/update?time=2", null);
        JSONArray similars = new JSONObject(get("/workflows/duplicates/getOne?id=wf-c&time=2")).getJSONArray("similars");
        assertEquals("wf-c true", similars.getJSONObject(0).get("id") + " " + similars.getJSONObject(0).get("draft"));
    }

    @Test
    public void notificationSchemes() throws Exception {
        EventTypeManager events = ComponentAccessor.getEventTypeManager();
        // Event names appear as row labels in the comparison.
        events.addEventType(new EventType(1L, "Issue Created", null, true));
        events.addEventType(new EventType(2L, "Issue Updated", null, true));
        DelegatorInterface delegator = ComponentAccessor.getComponent(DelegatorInterface.class);
        for (long scheme = 1; scheme <= 3; scheme++) {
            delegator.create(row("NotificationScheme", "id", scheme, "name", "NS " + scheme));
            // Every scheme notifies the current assignee on event 1; only the rows added next
            // differ.
            delegator.create(row("Notification", "scheme", scheme, "eventTypeId", 1L, "type", "Current_Assignee", "parameter", null));
        }
        // Schemes 1 and 2 also notify group staff on event 1, while scheme 3 notifies the reporter
        // on event 2.
        delegator.create(row("Notification", "scheme", 1L, "eventTypeId", 1L, "type", "Group_Dropdown", "parameter", "staff"));
        delegator.create(row("Notification", "scheme", 2L, "eventTypeId", 1L, "type", "Group_Dropdown", "parameter", "staff"));
        delegator.create(row("Notification", "scheme", 3L, "eventTypeId", 2L, "type", "Current_Reporter", "parameter", null));
        assertPair("/notificationSchemes", "duplicate", "1", "2", "3");
        assertRows(compare("/notificationSchemes", 1, 3), "[Issue Created, Group (<b>staff</b>), check, error]",
                "[Issue Updated, Reporter, error, check]");

        // one differing recipient in one event still counts as similar
        ExtenderConfiguration configuration = host.getComponent(ExtenderConfiguration.class);
        configuration.setNumberConfiguration("notificationSchemesNotifications", "2");
        configuration.setNumberConfiguration("notificationSchemesEvent", "2");
        JSONObject third = new JSONObject(get("/notificationSchemes/duplicates/getOne?id=3&time=1"));
        assertEquals("[1, 2]", ids(third.getJSONArray("similars")).toString());
    }

    @Test
    public void permissionSchemes() throws Exception {
        DelegatorInterface delegator = ComponentAccessor.getComponent(DelegatorInterface.class);
        for (long scheme = 1; scheme <= 3; scheme++) {
            delegator.create(row("PermissionScheme", "id", scheme, "name", "PS " + scheme));
            // Schemes 1 and 2 grant to group staff, while scheme 3 grants to jira-users.
            delegator.create(row("SchemePermissions", "scheme", scheme, "permissionKey", "TRANSITION_ISSUES", "type", "group",
                    "parameter", scheme == 3 ? "jira-users" : "staff"));
        }
        // a grant of a permission that the host no longer knows (its plugin was removed)
        delegator.create(row("SchemePermissions", "scheme", 3L, "permissionKey", "GONE", "type", "group", "parameter", "staff"));
        assertPair("/permissionSchemes", "duplicate", "1", "2", "3");
        // The row for the unknown GONE key has an empty label.
        assertRows(compare("/permissionSchemes", 1, 3), "[admin.permissions.TRANSITION_ISSUES, Group: staff, check, error]",
                "[admin.permissions.TRANSITION_ISSUES, Group: jira-users, error, check]", "[, Group: staff, error, check]");
    }

    @Test
    public void issueSecuritySchemes() throws Exception {
        IssueSecuritySchemeManager schemes = ComponentAccessor.getComponent(IssueSecuritySchemeManager.class);
        IssueSecurityLevelManager levels = ComponentAccessor.getIssueSecurityLevelManager();
        DelegatorInterface delegator = ComponentAccessor.getComponent(DelegatorInterface.class);
        for (long scheme = 1; scheme <= 3; scheme++) {
            schemes.addIssueSecurityLevelScheme(new IssueSecurityLevelScheme(scheme, "ISS " + scheme, null, null));
            // Each scheme gets its own level named Staff, with id 10 plus the scheme id, that is
            // 11, 12 and 13.
            levels.addSecurityLevel(new IssueSecurityLevel(10 + scheme, "Staff", null, scheme));
            // Schemes 1 and 2 grant the level to group staff; scheme 3 grants it to the reporter
            // with a null parameter.
            delegator.create(row("SchemeIssueSecurities", "scheme", scheme, "security", 10 + scheme, "type",
                    scheme == 3 ? "reporter" : "group", "parameter", scheme == 3 ? null : "staff"));
        }
        assertPair("/issueSecuritySchemes", "duplicate", "1", "2", "3");
        JSONObject compare = compare("/issueSecuritySchemes", 1, 3);
        assertEquals("[[\"check\",\"check\",\"error\",\"check\"]]", compare.get("tableRows").toString());
        // tableRowsTwo is put under a "tableRows" key so that assertRows can read it.
        assertRows(new JSONObject().put("tableRows", compare.get("tableRowsTwo")), "[Group (<b>staff</b>), check, error]",
                "[Reporter, error, check]");
    }

    /** update, get, getOne and test: one and two are listed as alike (flag), three is not. */
    private static void assertPair(String kind, String flag, String one, String two, String three) throws Exception {
        String base = kind + "/duplicates";
        // Before any update for time=1, get returns an empty body.
        assertEquals("", get(base + "/get?time=1"));
        // Update computes the list and returns it; the entries carrying the flag are gathered
        // below.
        JSONArray objects = new JSONObject(TestHost.call("POST", base + "/update?time=1", null).body).getJSONArray("objects");
        List<String> alike = new ArrayList<>();
        for (int i = 0; i < objects.length(); i++) {
            if (objects.getJSONObject(i).getBoolean(flag)) {
                alike.add(objects.getJSONObject(i).get("id").toString());
            }
        }
        // Ids are sorted as text, so one must sort before two as text; "10" before "11" holds.
        Collections.sort(alike);
        assertEquals(Arrays.asList(one, two), alike);
        // A get after the update must return the same number of objects as the update did.
        assertEquals(objects.length(), new JSONObject(get(base + "/get?time=1")).getJSONArray("objects").length());
        JSONObject first = new JSONObject(get(base + "/getOne?id=" + one + "&time=1"));
        // getOne for the first object must name only the second one.
        assertEquals(Collections.singletonList(two), ids(first.getJSONArray(flag.equals("duplicate") ? "clones" : "similars")));
        // The callDate endpoint is expected to report "1", which is the same value as the time
        // used above.
        assertEquals("1", get(base + "/test/callDate"));
    }

    private static JSONObject compare(String kind, long one, long two) throws Exception {
        // The first id is the left-hand side of each row and the second is the right-hand side.
        return new JSONObject(get(kind + "/duplicates/compare/" + one + "/" + two));
    }

    /** The compare rows, in any order. */
    private static void assertRows(JSONObject compare, String... rows) {
        List<String> actual = new ArrayList<>();
        for (Object row : compare.getJSONArray("tableRows")) {
            // Each row is turned into its list text, such as "[Bug, SS 11, check, error]", and
            // both lists are sorted before comparing.
            actual.add(((JSONArray) row).toList().toString());
        }
        List<String> expected = new ArrayList<>(Arrays.asList(rows));
        Collections.sort(actual);
        Collections.sort(expected);
        assertEquals(expected, actual);
    }

    private static String get(String path) throws Exception {
        TestHost.Reply reply = TestHost.call("GET", path, null);
        // The reply text is used as the failure message when the status is not 200.
        assertEquals(reply.toString(), 200, reply.status);
        return reply.body;
    }

    private static List<String> ids(JSONArray objects) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < objects.length(); i++) {
            ids.add(objects.getJSONObject(i).get("id").toString());
        }
        // Sorted as text so that tests can compare against fixed lists.
        Collections.sort(ids);
        return ids;
    }

    private static FieldScreen screen(long id, String... fieldIds) {
        FieldScreen screen = new FieldScreen(id, "Screen " + id, null);
        // Each screen has a single tab at position 0 whose id equals the screen id, holding the
        // fields in the order given.
        FieldScreenTab tab = new FieldScreenTab(id, "Field Tab", 0);
        for (String fieldId : fieldIds) {
            tab.addFieldScreenLayoutItem(fieldId);
        }
        screen.addTab(tab);
        return screen;
    }

    /** Default entry: the first screen; create issue: the second. */
    private static FieldScreenScheme screenScheme(long id, FieldScreen byDefault, FieldScreen create) {
        FieldScreenScheme scheme = new FieldScreenScheme(id, "SS " + id, null);
        // A null operation makes this the default entry.
        scheme.addFieldScreenSchemeItem(new FieldScreenSchemeItem(null, byDefault));
        scheme.addFieldScreenSchemeItem(new FieldScreenSchemeItem(IssueOperations.CREATE_ISSUE_OPERATION, create));
        return scheme;
    }

    /** Default entry and bugs. */
    private static IssueTypeScreenScheme issueTypeScreenScheme(long id, long byDefault, long bug) {
        FieldScreenSchemeManager screenSchemes = ComponentAccessor.getComponent(FieldScreenSchemeManager.class);
        IssueTypeScreenScheme scheme = new IssueTypeScreenScheme(id, "ITSS " + id, null, false);
        // A null issue type makes this the default entry; scheme ids that were never registered
        // would pass null entries.
        scheme.addEntity(new IssueTypeScreenSchemeEntity(null, screenSchemes.getFieldScreenScheme(byDefault)));
        scheme.addEntity(new IssueTypeScreenSchemeEntity("1", screenSchemes.getFieldScreenScheme(bug)));
        return scheme;
    }

    private static EditableFieldLayout fieldLayout(long id, boolean summaryHidden, boolean summaryRequired,
                                                   boolean descriptionHidden, boolean descriptionRequired, String descriptionRenderer) {
        FieldManager fields = ComponentAccessor.getFieldManager();
        EditableFieldLayout layout = new EditableFieldLayout(id, "FC " + id, null);
        // Summary always uses jira-text-renderer; only the description renderer varies between
        // layouts.
        layout.addFieldLayoutItem(new FieldLayoutItem((SystemField) fields.getField("summary"), null, summaryHidden, summaryRequired,
                "jira-text-renderer"));
        layout.addFieldLayoutItem(new FieldLayoutItem((SystemField) fields.getField("description"), null, descriptionHidden,
                descriptionRequired, descriptionRenderer));
        return layout;
    }

    /** Default entry and bugs. */
    private static FieldLayoutScheme fieldLayoutScheme(long id, long byDefault, long bug) {
        FieldLayoutScheme scheme = new FieldLayoutScheme(id, "FCS " + id);
        // A null issue type is the default entry, and layouts are given by id, not by object.
        scheme.addEntity(new FieldLayoutSchemeEntity(null, byDefault));
        scheme.addEntity(new FieldLayoutSchemeEntity("1", bug));
        return scheme;
    }

    /** Unassigned issue types: wf-a; the issue type: the workflow. */
    private static Map<String, String> mappings(String issueType, String workflow) {
        Map<String, String> mappings = new HashMap<>();
        // HashMap accepts the null key, which stands for the default entry here.
        mappings.put(null, "wf-a");
        mappings.put(issueType, workflow);
        return mappings;
    }

    private static JiraWorkflow workflow(String name, String... statusIds) throws Exception {
        // Builds minimal workflow XML with one step per status id, numbered from 1: ("wf-a", "1",
        // "2") gives step 1 with status 1 and step 2 with status 2.
        StringBuilder xml = new StringBuilder("<workflow><initial-actions/><steps>");
        for (int i = 0; i < statusIds.length; i++) {
            xml.append("<step id=\"").append(i + 1).append("\" name=\"Step\"><meta name=\"jira.status.id\">")
                    .append(statusIds[i]).append("</meta></step>");
        }
        xml.append("</steps></workflow>");
        return new JiraWorkflow(name, WorkflowLoader.load(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)), false), false);
    }

    private static GenericValue row(String entity, Object... fields) {
        // The fields alternate between name and value, for example "id", 1L, "name", "NS 1".
        return new GenericValue(entity, UtilMisc.toMap(fields));
    }
}
