/*
 * Exercises the post-function endpoints under /workflowTools/functions and checks the
 * unconditional result of each transition afterwards. The same operations as for conditions are
 * covered: in-place clone, move, disable and enable, clipboard copy and paste, file export and
 * import, the library, and templates. Positions are plain indices passed through
 * WorkflowFixture.at. A last test registers a plugin module and a trigger definition to check the
 * HTML preview of a whole transition, including its tab counts and triggers.
 */
package com.telberia.jira.plugins.extender.workflows.utils;

import static com.telberia.jira.plugins.extender.workflows.WorkflowFixture.POST_FUNCTIONS;
import static com.telberia.jira.plugins.extender.workflows.WorkflowFixture.at;
import static com.telberia.jira.plugins.extender.workflows.WorkflowFixture.transition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.telberia.jira.plugins.extender.workflows.WorkflowFixture;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import standin.JiraStandIn;
import standin.TestHost;

public class PostFunctionUtilTest {
    private static final String PATH = "/workflowTools/functions";
    /**
     * Kept from WorkflowFixture.start() for WorkflowFixture.upload.
     */
    private JiraStandIn host;

    @Before
    public void start() throws Exception {
        host = WorkflowFixture.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    /**
     * Collects the class names of the post functions in order, so toString() gives "[a, b, c]" for
     * compact order checks.
     */
    private static List<Object> functions(String workflow, int transition) {
        List<Object> names = new ArrayList<>();
        for (Object function : transition(workflow, false, transition).getUnconditionalResult().getPostFunctions()) {
            names.add(((FunctionDescriptor) function).getArgs().get("class.name"));
        }
        return names;
    }

    @Test
    public void postFunctionsAreClonedMovedDisabledAndEnabledInPlace() throws Exception {
        assertEquals(200, TestHost.call("POST", PATH + "/clone", at("Tools", 21, 1, 2) + "}").status);
        assertEquals(200, TestHost.call("POST", PATH + "/move", at("Tools", 21, 0, 2) + "}").status);
        // Start with ClearField and ReindexIssue. Cloning position 1 gives ClearField,
        // ReindexIssue, ReindexIssue, and moving 0 to 2 then gives the asserted order.
        assertEquals("[" + POST_FUNCTIONS + "ReindexIssue, " + POST_FUNCTIONS + "ReindexIssue, " + POST_FUNCTIONS + "ClearField]",
                functions("Tools", 21).toString());
        // Position 2 is now ClearField. Disabling stores its configuration in "xml" and "content",
        // and enabling restores the "field" argument.
        assertEquals(200, TestHost.call("POST", PATH + "/disable", at("Tools", 21, 2, 0) + "}").status);
        FunctionDescriptor disabled = (FunctionDescriptor) transition("Tools", false, 21).getUnconditionalResult().getPostFunctions().get(2);
        assertEquals(POST_FUNCTIONS + "DisabledFunction", disabled.getArgs().get("class.name"));
        assertTrue(disabled.getArgs().get("xml").toString().contains("assignee"));
        assertTrue(disabled.getArgs().get("content").toString().length() > 0);
        assertEquals(200, TestHost.call("POST", PATH + "/enable", at("Tools", 21, 2, 0) + "}").status);
        assertEquals("assignee", ((FunctionDescriptor) transition("Tools", false, 21).getUnconditionalResult().getPostFunctions().get(2))
                .getArgs().get("field"));
        // Position 7 lies beyond the list, so the clone fails with a not-found message.
        assertEquals("'Workflow PostFunction' not found", new JSONObject(TestHost.call("POST", PATH + "/clone", at("Tools", 21, 7, 0) + "}").body)
                .getString("message"));
    }

    @Test
    public void aCopiedPostFunctionIsPastedAndImportedFromAFile() throws Exception {
        assertEquals(201, TestHost.call("POST", PATH + "/copy", at("Tools", 21, 0, 1) + "}").status);
        assertEquals("full", new JSONObject(TestHost.call("POST", PATH + "/show", "{\"localStorage\":\"\"}").body).getString("status"));
        // Pasting from the server clipboard, with empty localStorage, gives Other's transition 21
        // the three functions listed.
        assertEquals(200, TestHost.call("POST", PATH + "/paste", at("Other", 21, 1, 0) + ",\"localStorage\":\"\"}").status);
        assertEquals("[" + POST_FUNCTIONS + "ClearField, " + POST_FUNCTIONS + "ReindexIssue, " + POST_FUNCTIONS + "ClearField]",
                functions("Other", 21).toString());

        // Position 1 is ReindexIssue. Its exported storage is imported under the key
        // "extender-function-functions".
        String storage = new JSONObject(TestHost.call("POST", PATH + "/file", at("Tools", 21, 1, 0) + "}").body).getString("storage");
        assertEquals(200, WorkflowFixture.upload(host, PATH + "/import/file/toWorkflow", "workflowName@@Other", "transitionId@@31",
                "isDraft@@false", "{\"extender-function-functions\":\"" + storage + "\"}").status);
        assertEquals("[" + POST_FUNCTIONS + "ReindexIssue]", functions("Other", 31).toString());
        assertEquals(200, TestHost.call("POST", PATH + "/clear", "{}").status);
        // After clear, a paste with nothing in the clipboard or in localStorage answers 201 and
        // adds nothing.
        assertEquals(201, TestHost.call("POST", PATH + "/paste", at("Other", 31, 0, 1) + ",\"localStorage\":\"\"}").status);
    }

    @Test
    public void postFunctionsOfTheLibraryArePasted() throws Exception {
        assertEquals(201, TestHost.call("POST", PATH + "/library", at("Tools", 21, 1, 0) + "}").status);
        assertEquals(1, new JSONObject(TestHost.call("POST", PATH + "/search/library", "{\"searchString\":\"\"}").body).getInt("total"));
        // Pasting library entry 1 gives transition 31 the ReindexIssue that was stored from
        // position 1.
        assertEquals(200, TestHost.call("PUT", PATH + "/library/1", at("Other", 31, -1, 999) + "}").status);
        assertEquals("[" + POST_FUNCTIONS + "ReindexIssue]", functions("Other", 31).toString());
    }

    @Test
    public void selectedPostFunctionsBecomeATemplateAndAreUngroupedAgain() throws Exception {
        // "from":"0,1" selects both post functions. They are replaced by one TemplateFunction, and
        // ungrouping returns "0,1" and restores both in their old order.
        assertEquals(200, TestHost.call("POST", PATH + "/template",
                "{\"workflowName\":\"Tools\",\"transitionId\":21,\"from\":\"0,1\",\"templateName\":\"Tidy\",\"templateDescription\":\"\"}").status);
        assertEquals("[" + POST_FUNCTIONS + "TemplateFunction]", functions("Tools", 21).toString());
        assertEquals("0,1", new JSONObject(TestHost.call("POST", PATH + "/ungroup", at("Tools", 21, 0, 1) + "}").body).getString("index"));
        assertEquals("[" + POST_FUNCTIONS + "ClearField, " + POST_FUNCTIONS + "ReindexIssue]", functions("Tools", 21).toString());
    }

    @Test
    public void aTransitionIsPreviewedWithItsTabsAndTriggers() throws Exception {
        // Registers a plugin with a "branch-created" module. The trigger key in the meta attribute
        // below resolves to this module's name and description.
        Plugin development = new Plugin("com.atlassian.jira.plugins.jira-development-integration-plugin", "Development", new PluginInformation("1", "x"));
        development.addModuleDescriptor(new AbstractModuleDescriptor(development, "branch-created", "Branch created", "A branch was made") {
        });
        ComponentAccessor.getPluginAccessor().addPlugin(development);
        JiraWorkflow tools = WorkflowFixture.workflows().getWorkflow("Tools");
        tools.getDescriptor().getAction(21).getMetaAttributes().put("jira.autotransitions.triggerdefinitions",
                "{\"triggerDefinitions\":[{\"key\":\"com.atlassian.jira.plugins.jira-development-integration-plugin:branch-created\"}]}");
        // Saving makes the edited meta attribute visible to the endpoints that read the workflow.
        WorkflowFixture.workflows().saveWorkflowWithoutAudit(tools);

        String body = "{\"workflowName\":\"Tools\",\"transitionId\":21,\"workflowMode\":\"live\"}";
        JSONObject preview = new JSONObject(TestHost.call("POST", PATH + "/getAllTransition", body).body);
        assertEquals("Start", preview.getString("transitionName"));
        assertTrue(preview.getBoolean("triggers"));
        String html = preview.getString("html");
        // Each tab label carries its count in a badge: two post functions, two properties and one
        // trigger.
        assertTrue(html.contains("Post Functions&nbsp;<aui-badge>2</aui-badge>") && html.contains("Transition Properties&nbsp;<aui-badge>2</aui-badge>"));
        assertTrue(html.contains("Triggers&nbsp;<aui-badge>1</aui-badge>") && html.contains("Branch created"));
        assertTrue(new JSONObject(TestHost.call("POST", PATH + "/getTriggers", body).body).getString("html").contains("A branch was made"));
        assertEquals(2, new JSONObject(TestHost.call("POST", PATH + "/getAllFunctions", body).body).getString("html").split("<li").length - 1);
        // Replacing "21" changes only the transitionId, so the request targets the unknown
        // transition 99.
        assertEquals("Transition for workflow 'Tools' (live) does not exist.", new JSONObject(TestHost.call("POST", PATH + "/getAllTransition",
                body.replace("21", "99")).body).getString("html"));
    }
}
