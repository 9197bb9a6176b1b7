/*
 * Checks the CSV export endpoints for screen schemes, issue type screen schemes, field
 * configuration, security, notification and workflow schemes, issue types, link types and
 * statuses. Each test registers its data through the Jira managers or the helpers shared from
 * SchemeToolsTest, then fetches .../csv/{id} for one element and .../csv for all of them and
 * compares the text. Rows are separated by semicolons and begin with a header line. A cell holding
 * several values lists them on separate lines inside double quotes. An unknown id yields a JSON
 * message instead of CSV.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import static com.telberia.jira.plugins.extender.helper.rest.SchemeToolsTest.BUG;
import static com.telberia.jira.plugins.extender.helper.rest.SchemeToolsTest.row;
import static com.telberia.jira.plugins.extender.helper.rest.SchemeToolsTest.screenScheme;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.SystemField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.layout.field.EditableDefaultFieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutScheme;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutSchemeEntity;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeEntity;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelScheme;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.opensymphony.workflow.loader.WorkflowLoader;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import standin.TestHost;

/** The CSV exports, one element and all, on a fresh licensed host each. */
public class SchemeExportTest {

    @Before
    public void start() throws Exception {
        // Before each test, the Bug type and a summary field reading the issue's summary are
        // registered, since several exports name Bug and summary.
        TestHost.start(true);
        ComponentAccessor.getComponent(IssueTypeManager.class).addIssueType(BUG);
        ComponentAccessor.getComponent(FieldManager.class).addField(new SystemField("summary", "Summary", issue -> issue.getSummary()));
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    /**
     * Returns the raw body, so JSON error answers are compared as text just like CSV.
     */
    private static String csv(String path) throws Exception {
        return TestHost.call("GET", path, null).body;
    }

    /** The screen scheme 10 of SchemeToolsTest, with the summary on the tab of its view screen. */
    private static FieldScreenScheme screenSchemeWithField() {
        FieldScreenScheme scheme = screenScheme();
        FieldScreenTab tab = new FieldScreenTab(3L, "Field Tab", 0);
        tab.addFieldScreenLayoutItem("summary");
        // The tab goes onto the screen of the scheme's first item, which is the screen whose tabs
        // and fields the export walks.
        scheme.getFieldScreenSchemeItems().iterator().next().getFieldScreen().addTab(tab);
        return scheme;
    }

    @Test
    public void screenSchemesAreExportedFieldByField() throws Exception {
        // The return value is unused; both exports below still find scheme 10, so building it is
        // enough to make it visible.
        screenSchemeWithField();
        String header = "screenSchemeId;screenSchemeName;screenSchemeIssueOperationId;screenSchemeIssueOperationNameKey;"
                + "screenSchemeIssueOperationName;screenId;screenName;screenDescription;screenTabName;customFieldPosition;customFieldId;customFieldName\n";
        // The issue operation id and name key cells are empty and its name is Default; the summary
        // sits at position 0 of the tab.
        String rows = "10;Bug Screen Scheme;;;Default;1;Default Screen;;Field Tab;0;summary;Summary\n";
        assertEquals(header + rows, csv("/screenSchemeExport/csv/10"));
        assertEquals(header + rows, csv("/screenSchemeExport/csv"));
        // An id with no scheme answers with a JSON message instead of CSV.
        assertEquals("{\"message\":\"Screen Schemes '11' not found\"}", csv("/screenSchemeExport/csv/11"));
    }

    @Test
    public void issueTypeScreenSchemesAreExportedByIssueTypeAndField() throws Exception {
        IssueTypeScreenScheme scheme = new IssueTypeScreenScheme(20L, "Bugs", "bug screens", false);
        // Issue type 1 (Bug) maps to screen scheme 10, so the row repeats the screen scheme
        // columns after the scheme and type columns.
        scheme.addEntity(new IssueTypeScreenSchemeEntity("1", screenSchemeWithField()));
        ComponentAccessor.getComponent(IssueTypeScreenSchemeManager.class).addIssueTypeScreenScheme(scheme);
        String row = "20;Bugs;bug screens;1;Bug;10;Bug Screen Scheme;;;Default;1;Default Screen;;Field Tab;0;summary;Summary\n";
        // split with limit 2 cuts off only the header, leaving all data rows as one string to
        // compare.
        assertEquals(row, csv("/issueTypeScreenSchemeExport/csv/20").split("\n", 2)[1]);
        assertEquals(row, csv("/issueTypeScreenSchemeExport/csv").split("\n", 2)[1]);
    }

    @Test
    public void fieldConfigurationSchemesAreExportedFieldByField() throws Exception {
        FieldLayoutManager manager = ComponentAccessor.getComponent(FieldLayoutManager.class);
        EditableDefaultFieldLayout layout = new EditableDefaultFieldLayout(10000L, "Default Field Configuration", null);
        // The two flags come out as isHidden false and isRequired true in the row, and the
        // description is reported as set in the Field Configuration.
        layout.addFieldLayoutItem(new FieldLayoutItem((SystemField) ComponentAccessor.getFieldManager().getField("summary"),
                "What happened", false, true, "jira-text-renderer"));
        manager.addFieldLayout(layout);
        FieldLayoutScheme scheme = new FieldLayoutScheme(30L, "Bug Field Scheme");
        // The entity names no layout; the export resolves it to the default layout 10000, as the
        // expected row shows.
        scheme.addEntity(new FieldLayoutSchemeEntity("1", null));
        manager.addFieldLayoutScheme(scheme);

        String file = csv("/fieldConfigurationSchemeExport/csv/30");
        assertEquals("fieldConfigurationSchemeId;fieldConfigurationSchemeName;issueTypeId;issueTypeName;fieldConfigurationId;"
                + "fieldConfigurationName;customFieldId;customFieldName;renderer;isRequired;isHidden;description;descriptionSetIn\n"
                + "30;Bug Field Scheme;1;Bug;10000;Default Field Configuration;summary;Summary;jira-text-renderer;true;false;"
                + "What happened;Field Configuration\n", file);
        // The full export equals the single one because 30 is the only scheme.
        assertEquals(file, csv("/fieldConfigurationSchemeExport/csv"));
    }

    @Test
    public void issueSecuritySchemesAreExportedByLevelAndGrant() throws Exception {
        IssueSecuritySchemeManager schemes = ComponentAccessor.getComponent(IssueSecuritySchemeManager.class);
        // Scheme 50's last argument, 52, is its default level, so that level's isDefault cell is
        // true; scheme 53 has no levels.
        schemes.addIssueSecurityLevelScheme(new IssueSecurityLevelScheme(50L, "Secret", "hidden", 52L));
        schemes.addIssueSecurityLevelScheme(new IssueSecurityLevelScheme(53L, "Empty", null, null));
        ComponentAccessor.getComponent(IssueSecurityLevelManager.class).addSecurityLevel(new IssueSecurityLevel(52L, "Staff", null, 50L));
        // A reporter grant on level 52 of scheme 50, which shows up as Reporter in the role cell.
        row("SchemeIssueSecurities", "id", 1L, "scheme", 50L, "security", 52L, "type", "reporter", "parameter", null);

        String level = "50;Secret;hidden;52;Staff;;true;Reporter\n";
        assertEquals("issueSecuritySchemeId;issueSecuritySchemeName;issueSecuritySchemeDescription;securityLevelId;securityLevelName;"
                + "securityLevelDescription;securityLevelIsDefault;securityLevelRole\n" + level, csv("/issueSecuritySchemeExport/csv/50"));
        // A scheme without levels still gets one row, with its level cells empty.
        assertEquals(level + "53;Empty;;;;;;\n", csv("/issueSecuritySchemeExport/csv").split("\n", 2)[1]);
    }

    @Test
    public void notificationSchemesAreExportedAsOneRowWithACellForEachEvent() throws Exception {
        EventTypeManager events = ComponentAccessor.getComponent(EventTypeManager.class);
        events.addEventType(new EventType(1L, "Issue Created", "created", true));
        events.addEventType(new EventType(2L, "Issue Updated", "updated", true));
        row("NotificationScheme", "id", 60L, "name", "Default Notifications", "description", null);
        row("Notification", "id", 61L, "scheme", 60L, "eventTypeId", 1L, "type", "Current_Reporter", "parameter", null);
        // Event 1 gets two notifications and event 2 gets none.
        row("Notification", "id", 62L, "scheme", 60L, "eventTypeId", 1L, "type", "Current_Assignee", "parameter", "");

        // Both notifications of event 1 share one quoted cell, Current Assignee above Reporter
        // though the reporter entry was added first; event 2's cell is empty.
        String file = "notificationSchemeId;notificationSchemeName;notificationSchemeDescription;Issue Created;Issue Updated\n"
                + "60;Default Notifications;;\"Current Assignee\nReporter\";\n";
        assertEquals(file, csv("/notificationSchemeExport/csv/60"));
        assertEquals(file, csv("/notificationSchemeExport/csv"));
        // 61 is a notification's id, not a scheme's, so it is not found.
        assertEquals("{\"message\":\"Notification '61' not found\"}", csv("/notificationSchemeExport/csv/61"));
    }

    @Test
    public void workflowSchemesAreExportedWithTheDefaultSchemeFirst() throws Exception {
        WorkflowSchemeManager manager = ComponentAccessor.getComponent(WorkflowSchemeManager.class);
        // Bug maps to workflow Bug Flow, and the generated scheme id is used for the single
        // export.
        long id = manager.createScheme("Bug Workflows", "for bugs", Collections.singletonMap("1", "Bug Flow")).getId();

        String header = "workflowSchemeId;workflowSchemeName;workflowSchemeDescription;workflowSchemeWorkflowName;"
                + "workflowSchemeIssueTypeName;workflowSchemeIssueTypeId\n";
        // The default scheme has id 0, uses workflow jira for all unassigned issue types, and
        // leaves the issue type id empty.
        String defaultRow = "0;Default Workflow Scheme;Default Workflow Scheme;jira;All Unassigned Issue Types;\n";
        String bugRow = id + ";Bug Workflows;for bugs;Bug Flow;Bug;1\n";
        assertEquals(header + bugRow, csv("/workflowSchemeExport/csv/" + id));
        assertEquals(header + defaultRow, csv("/workflowSchemeExport/csv/0"));
        // Exporting all places the default scheme's row ahead of the created scheme.
        assertEquals(header + defaultRow + bugRow, csv("/workflowSchemeExport/csv"));
    }

    @Test
    public void issueTypesAndTheirSchemesAreExported() throws Exception {
        IssueType task = new IssueType("2", "Task", null, "/images/task.png", false);
        ComponentAccessor.getComponent(IssueTypeManager.class).addIssueType(task);
        // Scheme 80 has field config 81 and is used by two projects, ONE and TWO.
        FieldConfigScheme scheme = new FieldConfigScheme(80L, "Software Issue Types", null, "issuetype",
                Collections.singletonMap(null, new FieldConfig(81L)),
                Arrays.asList(new Project(100L, "ONE", "One"), new Project(101L, "TWO", "Two")), null);
        ComponentAccessor.getComponent(IssueTypeSchemeManager.class).addScheme(scheme, Arrays.asList(BUG, task));
        // The default value 2 stored for config 81 makes Task the default: column four is 2 in
        // every row and only Task's flag is true.
        ComponentAccessor.getComponent(GenericConfigManager.class).create("DefaultValue", "81", "2");

        String schemes = csv("/issueTypeSchemeExport/csv/80");
        // One row per issue type in the scheme, each repeating the scheme columns, with project
        // ids, keys and names each joined by newlines in a quoted cell; substring drops everything
        // before the first row of scheme 80.
        assertEquals("80;Software Issue Types;;2;;/images/task.png;1;Bug;false;false;/images/bug.png;\"100\n101\";\"ONE\nTWO\";\"One\nTwo\"\n"
                + "80;Software Issue Types;;2;;/images/task.png;2;Task;true;false;/images/task.png;\"100\n101\";\"ONE\nTWO\";\"One\nTwo\"\n",
                schemes.substring(schemes.indexOf("\n80;")  + 1));
        assertEquals(schemes, csv("/issueTypeSchemeExport/csv"));

        assertEquals("issueTypeId;issueTypeName;issueTypeDescription;issueTypeType;issueTypeIssueTypeSchemeId;"
                + "issueTypeIssueTypeSchemeName;issueTypeIssueTypeSchemeDescription\n2;Task;;Standard;80;Software Issue Types;\n",
                csv("/issueTypeExport/csv/2"));
        // Bug's description, A problem, comes from BUG; both types report scheme 80.
        assertEquals("1;Bug;A problem;Standard;80;Software Issue Types;\n2;Task;;Standard;80;Software Issue Types;\n",
                csv("/issueTypeExport/csv").split("\n", 2)[1]);
        // Type 3 was never added.
        assertEquals("{\"message\":\"Issue Type '3' not found\"}", csv("/issueTypeExport/csv/3"));
    }

    @Test
    public void issueLinkTypesAreExported() throws Exception {
        IssueLinkTypeManager manager = ComponentAccessor.getComponent(IssueLinkTypeManager.class);
        manager.addIssueLinkType(new IssueLinkType(10000L, "Blocks", "blocks", "is blocked by"));
        manager.addIssueLinkType(new IssueLinkType(10001L, "Cloners", "clones", "is cloned by"));

        String header = "issueLinkId;issueLinkName;issueLinkOutwardDescription;issueLinkInwardDescription\n";
        assertEquals(header + "10001;Cloners;clones;is cloned by\n", csv("/issueLinkExport/csv/10001"));
        // The full export lists both link types, 10000 before 10001.
        assertEquals(header + "10000;Blocks;blocks;is blocked by\n10001;Cloners;clones;is cloned by\n", csv("/issueLinkExport/csv"));
    }

    @Test
    public void statusesAreExportedWithTheWorkflowsThatUseThem() throws Exception {
        StatusCategory toDo = new StatusCategory("new", "To Do", "blue-gray");
        StatusManager statuses = ComponentAccessor.getComponent(StatusManager.class);
        statuses.addStatus(new Status("1", "Open", "just made", toDo));
        statuses.addStatus(new Status("2", "Parked", null, toDo));
        for (String name : Arrays.asList("Task Flow", "Bug Flow")) {
            // The single step points at status 1 through the jira.status.id meta element, so both
            // workflows count as using status 1.
            String xml = "<workflow><steps><step id=\"1\" name=\"Open\"><meta name=\"jira.status.id\">1</meta></step></steps></workflow>";
            ComponentAccessor.getComponent(WorkflowManager.class).createWorkflow(null, new JiraWorkflow(name,
                    WorkflowLoader.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), false), false));
        }

        // Status 1 is used by both new workflows and by jira; the names come out as Bug Flow, Task
        // Flow, jira, not in creation order.
        String open = "1;Open;just made;To Do;\"Bug Flow\nTask Flow\njira\"\n";
        assertEquals("statusId;statusName;statusDescription;statusCategoryName;statusAssociatedWorkflows\n" + open, csv("/statusExport/csv/1"));
        String all = csv("/statusExport/csv");
        // Other statuses lie in between, so only the first row and the last two are fixed: Closed
        // (6), used by jira, and Parked, which no workflow uses and so has an empty last cell; all
        // is the failure message, so a failure prints the whole export.
        assertTrue(all, all.split("\n", 2)[1].startsWith(open) && all.endsWith("\n6;Closed;;Done;jira\n2;Parked;;To Do;\n"));
    }
}
