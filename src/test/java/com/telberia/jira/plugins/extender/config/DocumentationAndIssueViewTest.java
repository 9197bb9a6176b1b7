/*
 * Exercises the documentation pages over HTTP with basic auth, the project documentation REST call
 * through TestHost.call, the conditions and transitions issue tabs through their module
 * descriptors, and the IssueProperties web panel, all on one licensed host started once for the
 * whole class. `start` runs `seed()` first, then builds "Bug flow" from WORKFLOW with a group
 * condition and an add-notes post-function on Start. It also attaches the workflow and permission
 * schemes, a role, a custom field and P-1's history. Tests share this state and several add to it
 * (draft, clipboard, priorities, service project, settings), and the tab-settings test resets its
 * settings in `finally`.
 */
package com.telberia.jira.plugins.extender.config;

import static com.telberia.jira.plugins.extender.workflows.Transition.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.tabpanels.GenericMessageAction;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest.Batching.FetchMode;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanel2;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.type.ProjectTypeKey;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.opensymphony.workflow.loader.WorkflowLoader;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;
import com.telberia.jira.plugins.extender.tabs.transitions.TransitionsHelperIssueAction;
import com.telberia.jira.plugins.extender.webPanel.IssueProperties;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import standin.JiraStandIn;
import standin.TestHost;
import standin.VelocityViews;

/**
 * The documentation pages, the project documentation's REST call, the issue tabs and the issue web panel, on project P
 * whose bugs run the workflow "Bug flow" (Open -Start-> In Progress -Finish-> Done, Open -Close-> Done); P-1 was
 * created an hour ago and started ten minutes ago by admin.
 */
public class DocumentationAndIssueViewTest {
    /**
     * A format string with two %s, filled in order: the condition XML goes inside Start's
     * `restrict-to` and the function XML into Start's result post-functions. Start (11) also
     * carries a field screen meta, a colour meta (background, then text colour) and a name prefix
     * "Go: ". Open offers Start to In Progress and Close (21) to Done, In Progress offers Finish
     * (31), and Done has no actions.
     */
    private static final String WORKFLOW = "<workflow><initial-actions><action id=\"1\" name=\"Create\"><results>"
            + "<unconditional-result old-status=\"null\" status=\"open\" step=\"1\"/></results></action></initial-actions><steps>"
            + "<step id=\"1\" name=\"Open\"><meta name=\"jira.status.id\">1</meta><actions>"
            + "<action id=\"11\" name=\"Start\"><meta name=\"jira.fieldscreen.id\">1</meta>"
            + "<meta name=\"extender.transition.color\">#00875a,white</meta><meta name=\"extender.transition.prefix\">Go: </meta>"
            + "<restrict-to><conditions type=\"AND\">%s</conditions></restrict-to><results>"
            + "<unconditional-result old-status=\"null\" status=\"null\" step=\"2\"><post-functions>%s</post-functions></unconditional-result>"
            + "</results></action><action id=\"21\" name=\"Close\"><results><unconditional-result old-status=\"null\" status=\"null\" step=\"3\"/>"
            + "</results></action></actions></step><step id=\"2\" name=\"In Progress\"><meta name=\"jira.status.id\">3</meta><actions>"
            + "<action id=\"31\" name=\"Finish\"><results><unconditional-result old-status=\"null\" status=\"null\" step=\"3\"/></results>"
            + "</action></actions></step><step id=\"3\" name=\"Done\"><meta name=\"jira.status.id\">10001</meta></step></steps></workflow>";

    private static JiraStandIn host;

    @BeforeClass
    public static void start() throws Exception {
        host = TestHost.start(true);
        // Must run before the lines below, which read `project`, `bug`, `jdoe`, `developers`,
        // `admin` and `issue`.
        seed();
        project.addIssueType(bug);
        ComponentAccessor.getGroupManager().addUserToGroup(jdoe, developers);
        ComponentAccessor.getPermissionManager().addPermission(ProjectPermissions.TRANSITION_ISSUES, project, developers.getName());
        // Restricts Start to members of the admin group with operator "in". `asXML` yields the
        // fragment that `String.format` inserts.
        String condition = condition(args("extender-user-is-in-group-condition", "selectedGroups", JiraStandIn.ADMIN_GROUP, "operator", "in")).asXML();
        String function = function(args("extender-add-notes-post-function", "notes", "Tell QA", "notesStyle", "info")).asXML();
        ComponentAccessor.getWorkflowManager().createWorkflow(admin, new JiraWorkflow("Bug flow", WorkflowLoader.load(
                new ByteArrayInputStream(String.format(WORKFLOW, condition, function).getBytes(StandardCharsets.UTF_8)), false), false));
        WorkflowSchemeManager schemes = ComponentAccessor.getWorkflowSchemeManager();
        schemes.addSchemeToProject(project, schemes.createScheme("Bug scheme", "", Collections.singletonMap(null, "Bug flow")));

        DelegatorInterface entities = ComponentAccessor.getComponent(DelegatorInterface.class);
        entities.create(new GenericValue("PermissionScheme", UtilMisc.toMap("id", 1L, "name", "Dev permissions")));
        entities.create(new GenericValue("SchemePermissions", UtilMisc.toMap("id", 1L, "scheme", 1L, "permissionKey", "TRANSITION_ISSUES",
                "type", "group", "parameter", "developers")));
        ComponentAccessor.getPermissionSchemeManager().addSchemeToProject(project, 1L);
        ProjectRoleManager roles = ComponentAccessor.getComponent(ProjectRoleManager.class);
        // Makes jdoe a Reviewer in P, which the Roles section of the REST test expects as "John
        // Doe (jdoe)".
        roles.addUserToProjectRole(jdoe, roles.createRole(new ProjectRole(null, "Reviewers", "")), project);
        ComponentAccessor.getCustomFieldManager().createCustomField("Team", "Who does it", new TextAreaCFType(
                "com.atlassian.jira.plugin.system.customfieldtypes:textarea", "Text", ""), null, Collections.singletonList(project), null);

        // Workflow id 100 is the `entry_id` of the history step row inserted below, which links
        // P-1 to that row.
        issue.setWorkflowId(100L);
        // Created is now minus 3,600,000 ms (one hour). Started is created plus 3,000,000 ms, so
        // ten minutes ago, and 3,000,000 is the time in Open the transitions tab must report.
        issue.setCreated(new Timestamp(System.currentTimeMillis() - 3_600_000));
        Timestamp started = new Timestamp(issue.getCreated().getTime() + 3_000_000);
        // Records admin moving P-1 from status 1 "Open" to 3 "In Progress" at the start time.
        ComponentAccessor.getComponent(ChangeHistoryManager.class).addChangeHistory(new ChangeHistory(issue.getId(), admin, started,
                Collections.singletonList(new ChangeItemBean("jira", "status", "1", "Open", "3", "In Progress"))));
        // Writes the finished history step: step 1 left through action 11 by admin, from created
        // to started. The column names are quoted because `columns` is pasted into the SQL
        // verbatim.
        insert("OS_HISTORYSTEP", "\"id\", \"entry_id\", \"step_id\", \"action_id\", \"caller\", \"start_date\", \"finish_date\"",
                1, 100, 1, 11, "admin", issue.getCreated(), started);
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    /** A page of the start as the user: its status, then its HTML. */
    private static String page(String path, String user, String password) throws Exception {
        // Paths are relative to /jira/secure/ on the host's port.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + host.getPort() + "/jira/secure/" + path).openConnection();
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        int status = connection.getResponseCode();
        // For status 400 and above the body comes from the error stream, so error pages can be
        // asserted. The `\A` delimiter makes Scanner return the whole stream as one token.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            // The result is the status, a space and the body, for example "200 <html…", which is
            // why callers test `startsWith("200 ")`.
            return status + " " + new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static String page(String path) throws Exception {
        return page(path, JiraStandIn.ADMIN_NAME, JiraStandIn.ADMIN_PASSWORD);
    }

    /**
     * Looks the tab panel up by module key in the plugin and casts its descriptor to an issue tab
     * panel descriptor.
     */
    private static IssueTabPanel2 panel(String moduleKey) {
        return ((IssueTabPanelModuleDescriptor) ComponentAccessor.getPluginAccessor().getPlugin("com.telberia.jira.plugins.extender")
                .getModuleDescriptor(moduleKey)).getModule();
    }

    private static List<IssueAction> tabRows(String moduleKey, FetchMode order, com.atlassian.jira.issue.Issue issue) {
        IssueTabPanel2 panel = panel(moduleKey);
        // Asserts the panel shows for admin before asking for its rows, so a hidden panel fails
        // here and not on the rows.
        assertTrue(panel.showPanel(new ShowPanelRequest(issue, admin)).isShow());
        return panel.getActions(new GetActionsRequest(issue, admin, order)).actions();
    }

    /**
     * Row types are compared by simple class name, so the order tests can assert a whole list as
     * one string.
     */
    private static List<String> classes(List<IssueAction> rows) {
        List<String> classes = new ArrayList<>();
        for (IssueAction row : rows) {
            classes.add(row.getClass().getSimpleName());
        }
        return classes;
    }

    @Test
    public void workflowDocumentationShowsTheTransitionsWithTheirFunctionsLiveDraftTemplateAndClipboard() throws Exception {
        // The live page documents Start and Finish, the group condition with the admin group, the
        // note "Tell QA" and the prefix meta key.
        String live = page("ExtenderWorkflowDocumentation.jspa?workflowName=Bug+flow");
        assertTrue(live, live.startsWith("200 ") && live.contains("<b>Transition: Start (Id: 11)</b>") && live.contains("<b>Transition: Finish (Id: 31)</b>"));
        assertTrue(live.contains("The current user is in one of the groups\n<b>jira-administrators</b>") && live.contains("Tell QA"));
        assertTrue(live.contains("<td class=\"extender-text-center\">extender.transition.prefix</td>"));

        // After a draft exists, mode=draft documents it with "(draft)" in the heading. An unknown
        // workflow name yields a "does not exist" message.
        ComponentAccessor.getWorkflowManager().createDraftWorkflow(admin, "Bug flow");
        assertTrue(page("ExtenderWorkflowDocumentation.jspa?workflowName=Bug+flow&mode=draft").contains("<h2>Bug flow (draft)</h2>"));
        assertTrue(page("ExtenderWorkflowDocumentation.jspa?workflowName=Other+flow").contains("Workflow <b>'Other flow'</b> does not exist"));

        // Stores a condition template through the helper and documents it by the returned id, with
        // the group "developers" this time.
        String templateId = template(host.getComponent(WorkflowFunctionHelper.class), "condition",
                condition(args("extender-user-is-in-group-condition", "selectedGroups", "developers", "operator", "in")));
        String template = page("ExtenderWorkflowDocumentation.jspa?templateType=condition&templateId=" + templateId);
        assertTrue(template, template.contains("The current user is in one of the groups\n<b>developers</b>"));

        // The clipboard starts empty. After copying transition 31 from the live workflow, the
        // clipboard page shows only that transition's post-function tab and not Start's.
        assertTrue(page("ExtenderWorkflowDocumentation.jspa?transitionClipboardKey=x").contains("Transition clipboard is empty"));
        assertEquals(200, TestHost.call("POST", "/workflow/transition/clipboard/copy", "{\"transitionId\":31,\"workflowName\":\"Bug flow\",\"workflowMode\":\"live\"}").status);
        String clipboard = page("ExtenderWorkflowDocumentation.jspa?transitionClipboardKey=x");
        assertTrue(clipboard, clipboard.contains("id=\"tab_31_post_functions\"") && !clipboard.contains("id=\"tab_11_post_functions\""));
    }

    @Test
    public void workflowDocumentationOfAnIssueEvaluatesTheConditionsOfItsTransitionsForAUser() throws Exception {
        // In issue mode the conditions are evaluated for the given user: admin passes Start's
        // group condition, and Close is listed while Finish is not.
        String asAdmin = page("ExtenderWorkflowDocumentation.jspa?issueId=1");
        assertTrue(asAdmin, asAdmin.contains("title='Condition passed'") && asAdmin.contains("Transition: <b>Close</b>"));
        assertFalse(asAdmin.contains("Transition: <b>Finish</b>"));
        // With userName=jdoe the same page evaluates as jdoe, who is not in the admin group, so
        // the condition fails.
        String asJdoe = page("ExtenderWorkflowDocumentation.jspa?issueId=1&userName=jdoe");
        assertTrue(asJdoe.contains("title='Condition not passed!'") && !asJdoe.contains("title='Condition passed'"));
        // the issue mode is for Jira administrators
        assertTrue(page("ExtenderWorkflowDocumentation.jspa?issueId=1", "jdoe", "secret").contains("Please provide correct data"));
    }

    @Test
    public void projectDocumentationRestCallReturnsTheSectionsOfTheProjectsSchemes() throws Exception {
        // Two priorities exist, but scheme "Calm" for P lists only id "3", so the documentation
        // must show Medium and not Highest.
        PriorityManager priorities = ComponentAccessor.getComponent(PriorityManager.class);
        priorities.addPriority(new Priority("1", "Highest", "", ""));
        priorities.addPriority(new Priority("3", "Medium", "", ""));
        ComponentAccessor.getComponent(PrioritySchemeManager.class).addScheme(new FieldConfigScheme(40L, "Calm", null, "priority",
                Collections.singletonMap(null, new FieldConfig(41L)), Collections.singletonList(project), null), Collections.singletonList("3"));
        // Called without credentials. The body carries HTML inside JSON, so escaped quotes are
        // undone before matching.
        TestHost.Reply reply = TestHost.call("GET", "/documentation/project/P", null);
        assertEquals(reply.toString(), 200, reply.status);
        String content = reply.body.replace("\\\"", "\"");
        // A software project gets these nine sections but no Request Types section.
        for (String section : new String[] {"Project Details", "Summary of project configuration", "Workflows", "Screens", "Fields",
                "Field Context Configurations", "Permissions", "Notifications", "Roles"}) {
            assertTrue(section, content.contains("<h1><strong>" + section + "</strong></h1>"));
        }
        assertFalse(content.contains("<h1><strong>Request Types</strong></h1>"));
        // The Start row shows id 11 with the screen named through its field screen meta.
        assertTrue(content.contains("<p>Workflow scheme: <strong>Bug scheme</strong></p>") && content.contains("<tr><td>Start</td><td>11</td><td>Resolve screen</td></tr>"));
        assertTrue(content.contains("<p>Permission scheme: <strong>Dev permissions</strong></p>") && content.contains("<h2>Groups used in the configuration of the project</h2><ul><li>developers</li></ul>"));
        assertTrue(content, content.contains("<tr><td>Reviewers</td><td><ul><li><span style=\"white-space: nowrap;\" class=\"user-hover\" rel=\"jdoe\">John Doe (jdoe)"));
        assertTrue(content.contains("<p>There are currently no notifications for this project</p>"));
        assertTrue(content.contains("Priority scheme: Calm") && content.contains("Medium") && !content.contains("Highest"));

        // An unknown key yields a "does not exist" message, and jdoe is refused with status 500
        // and a permission message.
        assertTrue(TestHost.call("GET", "/documentation/project/NOPE", null).body.contains("Project with key 'NOPE' does not exist"));
        assertEquals("500 {\"message\":\"permission violation\"}", TestHost.call("GET", "/documentation/project/P", null, "jdoe", "secret").toString());
    }

    /** Puts one row into an H2 table, the values in the order of the columns. */
    private static void insert(String table, String columns, Object... values) throws Exception {
        // Builds one "?" per value, so three values give "VALUES (?,?,?)". Table and column names
        // go in unchanged.
        try (Connection connection = new DefaultOfBizConnectionFactory().getConnection(); PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO " + table + " (" + columns + ") VALUES (" + String.join(",", Collections.nCopies(values.length, "?")) + ")")) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters count from 1, hence i + 1.
                insert.setObject(i + 1, values[i]);
            }
            insert.executeUpdate();
        }
    }

    @Test
    public void projectDocumentationOfAServiceProjectShowsItsPortalRequestTypesSlasQueuesVersionsAndComponents() throws Exception {
        // Project S has the type service_desk, and the service management plugin is registered so
        // the service sections can appear.
        Project service = new Project(10001L, "S", "Service");
        service.setProjectTypeKey(new ProjectTypeKey("service_desk"));
        ComponentAccessor.getComponent(ProjectManager.class).addProject(service);
        ComponentAccessor.getPluginAccessor().addPlugin(new Plugin("com.atlassian.servicedesk", "Service Management", new PluginInformation("4.20.0", "")));
        for (long projectId : new long[] {10001L, project.getId()}) {
            insert("AO_54307E_SERVICEDESK", "ID, PROJECT_ID", projectId, projectId);
            insert("AO_54307E_VIEWPORT", "ID, NAME, PROJECT_ID", projectId, "Help center " + projectId, projectId);
            insert("AO_54307E_QUEUE", "ID, NAME, PROJECT_ID", projectId, "Open requests", projectId);
            insert("AO_54307E_QUEUECOLUMN", "ID, QUEUE_ID, COLUMN_ID", projectId, projectId, "duedate");
        }
        // Two request types on S's help centre, both linked to the group "General" by rows 1 and
        // 2.
        insert("AO_54307E_VIEWPORTFORM", "ID, NAME, VIEWPORT_ID", 1, "Get help", 10001);
        insert("AO_54307E_VIEWPORTFORM", "ID, NAME, VIEWPORT_ID", 2, "Report a bug", 10001);
        insert("AO_54307E_GROUP", "ID, GROUP_NAME, VIEWPORT_ID", 1, "General", 10001);
        insert("AO_54307E_GROUPTOREQUESTTYPE", "ID, GROUP_ID, REQUEST_TYPE_ID", 1, 1, 1);
        insert("AO_54307E_GROUPTOREQUESTTYPE", "ID, GROUP_ID, REQUEST_TYPE_ID", 2, 1, 2);
        // An SLA starting on issue creation with a goal of 14,400,000 ms, shown as 4h (14,400,000
        // / 3,600,000), on the calendar "Office hours".
        insert("AO_54307E_TIMEMETRIC", "ID, NAME, SERVICE_DESK_ID", 1, "Time to resolution", 10001);
        insert("AO_54307E_METRICCONDITION", "ID, TIME_METRIC_ID, PLUGIN_KEY, FACTORY_KEY, CONDITION_ID, TYPE_NAME", 1, 1,
                "com.atlassian.servicedesk", "issue-created-sla-condition-factory", "issue-created-hit-condition", "start");
        insert("AO_54307E_GOAL", "ID, TIME_METRIC_ID, CALENDAR_ID, TARGET_DURATION, DEFAULT_GOAL", 1, 1, 1, "14400000", "true");
        insert("AO_7A2604_CALENDAR", "ID, NAME", 1, "Office hours");
        ComponentAccessor.getComponent(VersionManager.class).addVersion(new Version(1L, 10001L, "Release 1.0", false));
        ComponentAccessor.getComponent(ProjectComponentManager.class).addProjectComponent(new ProjectComponent(1L, 10001L, "Web shop", false));

        String content = TestHost.call("GET", "/documentation/project/S", null).body.replace("\\\"", "\"");
        assertTrue(content, content.contains("<strong>Customer portal</strong></td><td>Help center 10001</td>") && content.contains("/servicedesk/customer/portal/10001</td>"));
        assertTrue(content.contains("<h2>Request type group: General</h2><ul><li>Get help</li><li>Report a bug</li></ul>"));
        assertTrue(content.contains("<td><ul><li>Issue Created</li></ul></td>") && content.contains("<td>All remaining issues</td><td>4h</td><td>Office hours</td>"));
        // The queue column key "duedate" is shown by its field name "Due Date".
        assertTrue(content.contains("<td>Open requests</td><td></td><td><ul><li>Due Date</li></ul></td>"));
        assertTrue(content.contains("<tr><td>Release 1.0</td><td>1</td>") && content.contains("<tr><td>Web shop</td><td>1</td>"));
        String software = TestHost.call("GET", "/documentation/project/P", null).body;
        assertFalse(software.contains("Help center") || software.contains("Request Types") || software.contains("Queues"));
    }

    @Test
    public void projectDocumentationPageLeavesOutTheSectionsTheFormHides() throws Exception {
        // Without form flags the page holds the permissions heading, the summary and the
        // empty-notifications text, and the three hide flags remove them.
        String all = page("ExtenderProjectDocumentation.jspa?projectKey=P");
        assertTrue(all, all.contains("<h1 id=\"h_permissions\"") && all.contains("Summary of project configuration") && all.contains("There are currently no notifications"));
        String some = page("ExtenderProjectDocumentation.jspa?projectKey=P&hidePermissions=true&hideProjectSummary=true&hideEmptyConfigurations=true");
        assertTrue(some, some.contains("<h1 id=\"h_workflows\""));
        assertFalse(some.contains("<h1 id=\"h_permissions\"") || some.contains("Summary of project configuration") || some.contains("no notifications"));
        // jdoe, without rights here, gets the permission violation page.
        assertTrue(page("ExtenderProjectDocumentation.jspa?projectKey=P", "jdoe", "secret").contains("Permission violation"));
    }

    @Test
    public void conditionsTabListsTheTransitionsFromTheIssuesStatusAndWhetherTheirConditionsPass() {
        // Read oldest first, P-1's tab lists the two transitions leaving Open: Start, whose group
        // condition passes for admin, and Close, which has no conditions.
        List<IssueAction> rows = tabRows("extender-conditions-tabpanel", FetchMode.FROM_OLDEST, issue);
        assertEquals(2, rows.size());
        String start = rows.get(0).getHtml();
        assertTrue(start, start.contains("<strong>Start</strong> (11), workflow Bug flow") && start.contains("the conditions pass"));
        assertTrue(rows.get(1).getHtml().contains("<strong>Close</strong> (21), workflow Bug flow:\n    <span class=\"extender-no-conditions\">"));

        // For subTask no transition leaves its status, so the tab returns a single message row.
        List<IssueAction> none = tabRows("extender-conditions-tabpanel", FetchMode.FROM_OLDEST, subTask);
        assertEquals(1, none.size());
        assertEquals("No transitions leave the current status of this issue, so there are no conditions or validators to show.",
                ((GenericMessageAction) none.get(0)).getHtml());
    }

    @Test
    public void conditionsTabIsShownAsItsSettingsSay() {
        // Settings are put back to "" and empty lists in `finally`, so other tests see the tab
        // with its default settings.
        ExtenderConfiguration configuration = host.getComponent(ExtenderConfiguration.class);
        IssueTabPanel2 panel = panel("extender-conditions-tabpanel");
        try {
            configuration.setConditionsValidatorTabConfiguration("false");
            assertFalse(panel.showPanel(new ShowPanelRequest(issue, admin)).isShow());
            configuration.setConditionsValidatorTabConfiguration("true");
            // With a group list and a project list set, the tab shows for admin but not for jdoe.
            configuration.setConditionsValidatorTabGroup(Collections.singletonList(JiraStandIn.ADMIN_GROUP));
            configuration.setConditionsValidatorTabProject(Collections.singletonList("LUN"));
            assertTrue(panel.showPanel(new ShowPanelRequest(issue, admin)).isShow());
            assertFalse(panel.showPanel(new ShowPanelRequest(issue, jdoe)).isShow());
        } finally {
            configuration.setConditionsValidatorTabConfiguration("");
            configuration.setConditionsValidatorTabGroup(Collections.<String>emptyList());
            configuration.setConditionsValidatorTabProject(Collections.<String>emptyList());
        }
    }

    @Test
    public void transitionsTabShowsTheHistoryWithTheTransitionsAndTheTimeInEachStatus() {
        // Oldest first, with the watermark on: total time, then Create, then Start, then the
        // powered-by row.
        List<IssueAction> rows = tabRows("extender-transitions-tabpanel", FetchMode.FROM_OLDEST, issue);
        assertEquals("[TotalTimeHelperIssueAction, TransitionsHelperIssueAction, TransitionsHelperIssueAction, PoweredByHelperIssueAction]",
                classes(rows).toString());
        TransitionsHelperIssueAction create = (TransitionsHelperIssueAction) rows.get(1);
        TransitionsHelperIssueAction startRow = (TransitionsHelperIssueAction) rows.get(2);
        // The Create row has no old status, and its new status is Open.
        assertEquals("Create 1 null Open", create.getTransitionName() + " " + create.getTransitionId() + " " + create.getOldStatus() + " " + create.getNewStatus().getName());
        // Time in status is 3,000,000 ms, the gap between created and started set in `start`.
        assertEquals("Start 11 Bug flow 3000000", startRow.getTransitionName() + " " + startRow.getTransitionId() + " " + startRow.getWorkflowName() + " " + startRow.getTimeInStatus());
        String html = startRow.getHtml();
        assertTrue(html, html.contains("<strong>Start</strong>\n    Open &rarr; In Progress") && html.contains("data-time-in-status=\"3000000\""));
        assertTrue(rows.get(0).getHtml().contains("Total time in the statuses"));

        // With the watermark property "false" the powered-by row is gone, and the newest-first
        // order puts the transitions before the total.
        ComponentAccessor.getApplicationProperties().setText("com.telberia.jira.plugins.extender.export.watermark", "false");
        assertEquals("[TransitionsHelperIssueAction, TransitionsHelperIssueAction, TotalTimeHelperIssueAction]",
                classes(tabRows("extender-transitions-tabpanel", FetchMode.FROM_NEWER, issue)).toString());
    }

    @Test
    public void webPanelHoldsTheColoursAndNamesOfTheTransitionProperties() {
        // `createBean` wires the provider as the host would.
        IssueProperties provider = ComponentAccessor.getComponent(AutowireCapableBeanFactory.class).createBean(IssueProperties.class);
        Map<String, Object> context = provider.getContextMap(Collections.<String, Object>singletonMap("issue", issue));
        // The colour meta "#00875a,white" becomes a background and text colour for action 11's
        // link.
        assertTrue(context.get("cssStyle").toString().contains("a#action_id_11, #action_id_11 > a {\n   background: #00875a; \n   color: white;"));
        // Start's prefix "Go: " goes into a rename call with an empty suffix.
        assertEquals("changeTransitionName(\"11\", \"Go: \", \"\"); \n", context.get("transitionPrefixAndSuffixJS"));
        // Original transition names are cached under "issueView-" plus the transition id.
        assertTrue(context.get("setActionsNameCache").toString().contains("originalTransitionNames.set(\"issueView-31\", escapeHtml(\"Finish\"));"));
        assertEquals(false, context.get("oldTransitionView"));

        // Renders the panel template with this context, to check that the style and the script
        // reach the HTML.
        String html = VelocityViews.render("templates/panels/issue-properties.vm", context);
        assertTrue(html, html.contains("<style type=\"text/css\">\na#action_id_11") && html.contains("changeTransitionName(\"11\""));
    }
}
