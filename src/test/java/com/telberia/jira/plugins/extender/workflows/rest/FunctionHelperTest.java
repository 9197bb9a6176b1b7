/*
 * Tests the plugin's workflow tools helper REST endpoints against a project whose scheme maps
 * every issue type to a "Templated" workflow. That workflow is TOOLS with its validators replaced
 * by a template validator for template 1 and a required priority. Before each test a fresh
 * licensed host gets the Tools and Templated workflows, project TP and issue TP-1 in status Open.
 * The tests then read pending messages, the fields that a transition or the create action
 * requires, and the create action's screen and workflow.
 */
package com.telberia.jira.plugins.extender.workflows.rest;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItem;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeEntity;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.workflows.WorkflowFixture;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import standin.JiraStandIn;
import standin.TestHost;

public class FunctionHelperTest {
    private JiraStandIn host;

    /**
     * Runs before every test, so each test starts on a new host; the host is stopped only once,
     * after the class.
     */
    @Before
    public void start() throws Exception {
        host = TestHost.start(true);
        WorkflowFixture.put("Tools", WorkflowFixture.TOOLS);
        // the project's workflow: Start checks validator template 1, then requires the priority
        WorkflowFixture.put("Templated", WorkflowFixture.TOOLS.replaceFirst("<validators>.*</validators>", "<validators>"
                + "<validator type=\"class\"><arg name=\"class.name\">" + WorkflowFixture.VALIDATORS + "TemplateFunction</arg><arg name=\"templateId\">1</arg></validator>"
                + "<validator type=\"class\"><arg name=\"class.name\">" + WorkflowFixture.VALIDATORS + "FieldRequired</arg><arg name=\"selectedCFs\">priority</arg></validator>"
                + "</validators>"));
        Project project = new Project(10000L, "TP", "Test project");
        ComponentAccessor.getProjectManager().addProject(project);
        WorkflowSchemeManager schemes = ComponentAccessor.getComponent(WorkflowSchemeManager.class);
        // The null key maps every issue type of project TP to the Templated workflow.
        schemes.addSchemeToProject(project, schemes.createScheme("Scheme", "", Collections.singletonMap(null, "Templated")));
        // TP-1 has id 10100 and status Open, the step that owns transition 21.
        ComponentAccessor.getIssueManager().addIssue(new MutableIssue(10100L, "TP-1", project, new IssueType("1", "Bug", "", "", false),
                ComponentAccessor.getComponent(StatusManager.class).getStatus("1")));
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void theUsersPendingMessagesOfAnIssueAreHandedOverOnce() throws Exception {
        // Stores one pending message for admin under a key that names issue TP-1.
        host.getComponent(ToolsHelper.class).setMessage("admin@@TP-1@TIME@1000", Arrays.asList("TP-1", "info", "Done.", "Title"));
        // Looking the issue up by id hands over the stored message.
        assertEquals("[[\"TP-1\",\"info\",\"Done.\",\"Title\"]]",
                new JSONObject(TestHost.call("GET", "/workflowTools/helper/issue/10100", null).body).getJSONArray("messages").toString());
        // Looking it up again, now by key, finds nothing left, so the message is given out only
        // once.
        assertEquals(0, new JSONObject(TestHost.call("GET", "/workflowTools/helper/issue/TP-1", null).body).getJSONArray("messages").length());
        // No issue TP-2 exists, so the endpoint answers 204 with no body.
        assertEquals(204, TestHost.call("GET", "/workflowTools/helper/issue/TP-2", null).status);
    }

    @Test
    public void theFieldsRequiredByATransitionsValidatorsAreListedAlsoFromTemplates() throws Exception {
        String transition = "{\"type\":\"transition\",\"issueId\":10100,\"transitionId\":21}";
        // Template 1 has not been created yet, and the request gets 204 with no body.
        assertEquals(204, TestHost.call("POST", "/workflowTools/helper/validator/operations", transition).status);
        // Makes template 1 from the Tools workflow's Start validators from position 0 onward,
        // which include the required summary and duedate.
        TestHost.call("POST", "/workflowTools/validators/template",
                "{\"workflowName\":\"Tools\",\"transitionId\":21,\"from\":\"0\",\"templateName\":\"Required\",\"templateDescription\":\"\"}");
        // The template's fields come first, followed by the priority required by the workflow's
        // own validator.
        assertEquals("[\"summary\",\"duedate\",\"priority\"]", new JSONObject(TestHost.call("POST", "/workflowTools/helper/validator/operations", transition).body)
                .getJSONArray("fieldRequired").toString());
        TestHost.call("POST", "/workflowTools/validators/template/disable/1", null);
        // With template 1 disabled, only the workflow's own priority field remains.
        assertEquals("[\"priority\"]", new JSONObject(TestHost.call("POST", "/workflowTools/helper/validator/operations", transition).body)
                .getJSONArray("fieldRequired").toString());
        // No issue has id 1, so the request gets 204.
        assertEquals(204, TestHost.call("POST", "/workflowTools/helper/validator/operations", "{\"type\":\"transition\",\"issueId\":1}").status);
    }

    @Test
    public void theCreateActionAlsoNamesItsScreenAndWorkflowForAdministrators() throws Exception {
        FieldScreenScheme screens = new FieldScreenScheme(1L, "Screens", "");
        // Screen 10200 is bound to the create operation in the screen scheme.
        screens.addFieldScreenSchemeItem(new FieldScreenSchemeItem(IssueOperations.CREATE_ISSUE_OPERATION, new FieldScreen(10200L, "Create", "")));
        IssueTypeScreenScheme scheme = new IssueTypeScreenScheme(1L, "Default", "", true);
        // The null issue type makes this the scheme's default entry, used for issue type 1.
        scheme.addEntity(new IssueTypeScreenSchemeEntity(null, screens));
        ComponentAccessor.getIssueTypeScreenSchemeManager().addIssueTypeScreenScheme(scheme);

        JSONObject create = new JSONObject(TestHost.call("POST", "/workflowTools/helper/validator/operations",
                "{\"type\":\"create\",\"issueTypeId\":\"1\",\"projectId\":10000}").body);
        // The create screen comes from the default screen scheme entry.
        assertEquals(10200, create.getInt("createScreenId"));
        // The workflow name comes from the project's workflow scheme.
        assertEquals("Templated", create.getString("workflowName"));
        // The Create action has no validators, so no fields are listed.
        assertEquals(0, create.getJSONArray("fieldRequired").length());
    }
}
