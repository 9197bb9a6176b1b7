/*
 * Checks the workflow transition REST endpoints end to end by sending requests through
 * TestHost.call and parsing each reply body as JSON. Before each test, WorkflowFixture.start()
 * prepares the "Tools" and "Other" workflows, and a field screen is registered. TestHost is
 * stopped once, after all tests. The tests cover the function preview, the transition list, a
 * single transition's detail or counts, copying a transition through the clipboard and pasting it
 * into another workflow, and the workflow map with its per-step data.
 */
package com.telberia.jira.plugins.extender.workflows.rest;

import static com.telberia.jira.plugins.extender.workflows.WorkflowFixture.CONDITIONS;
import static com.telberia.jira.plugins.extender.workflows.WorkflowFixture.transition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.telberia.jira.plugins.extender.workflows.WorkflowFixture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import standin.TestHost;

public class WorkflowTransitionsApiTest {
    @Before
    public void start() throws Exception {
        WorkflowFixture.start();
        // Screen 10000 must exist before each test: the listing expects transitionScreenId 10000,
        // and the workflow map expects the name "Resolve screen". Both lookups depend on this
        // registration.
        ComponentAccessor.getFieldScreenManager().addFieldScreen(new FieldScreen(10000L, "Resolve screen", ""));
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void aTransitionIsPreviewedWithTheFunctionsModuleName() throws Exception {
        // The module key joins the plugin key and the module key with a colon. The expected
        // functionName is read from the plugin accessor's module descriptor, so the display name
        // is not written out here.
        JSONObject preview = new JSONObject(TestHost.call("POST", "/workflow/transition/preview", "{\"workflowName\":\"Tools\",\"transitionId\":21,"
                + "\"pluginModuleKey\":\"com.telberia.jira.plugins.extender:extender-user-is-in-group-condition\"}").body);
        assertEquals(ComponentAccessor.getPluginAccessor().getPlugin("com.telberia.jira.plugins.extender")
                .getModuleDescriptor("extender-user-is-in-group-condition").getDisplayName(), preview.getString("functionName"));
        assertTrue(preview.getString("html").contains("Tools"));
    }

    @Test
    public void theTransitionsOfAWorkflowAreListed() throws Exception {
        JSONObject listed = new JSONObject(TestHost.call("GET", "/workflow/transitions?workflowName=Tools", null).body);
        JSONArray transitions = listed.getJSONArray("transitions");
        // Tools yields four transitions. The indices 2, 3 and 1 used below depend on the order in
        // which the endpoint lists them.
        assertEquals(4, transitions.length());
        JSONObject start = transitions.getJSONObject(2);
        assertEquals("Start", start.getString("transitionName"));
        assertEquals(1, start.getInt("transitionStepId"));
        assertEquals("In Progress", start.getJSONObject("destinationStatus").getString("statusName"));
        assertEquals(10000, transitions.getJSONObject(3).getInt("transitionScreenId"));
        JSONObject reopen = transitions.getJSONObject(1);
        // The transition at index 1 is reported with three source statuses.
        assertEquals(3, reopen.getJSONArray("sourceStatus").length());

        // A request with neither workflowName nor issueId gets an error message instead of a list.
        assertEquals("Please provide 'workflowName' or 'issueId' parameter", new JSONObject(TestHost.call("GET", "/workflow/transitions", null).body)
                .getString("message"));
        // An unknown workflow name is reported as missing, and the message names the workflow and
        // its "Live" mode.
        assertEquals("Workflow 'Gone' (Live) does not exist", new JSONObject(TestHost.call("GET", "/workflow/transitions?workflowName=Gone", null).body)
                .getString("message"));
    }

    @Test
    public void aTransitionIsDescribedWithItsFunctionsOrCounted() throws Exception {
        // Here the path segment is the transition name "Start". Below, the same transition is
        // fetched by its id 21, so both forms resolve.
        JSONObject start = new JSONObject(TestHost.call("GET", "/workflow/transition/Start?workflowName=Tools", null).body).getJSONObject("transition");
        assertEquals(21, start.getInt("transitionId"));
        JSONObject conditions = start.getJSONObject("conditions");
        assertEquals("AND", conditions.getString("type"));
        // The condition tree is nested: the root group is AND, and its child at index 1 is an OR
        // group.
        assertEquals("OR", conditions.getJSONArray("conditions").getJSONObject(1).getString("type"));
        assertEquals("summary,duedate", start.getJSONArray("validators").getJSONObject(0).getString("selectedCFs"));
        assertEquals("assignee", start.getJSONArray("postFunctions").getJSONObject(0).getString("field"));
        assertEquals("10", start.getJSONObject("metaAttributes").getString("Opsbar-Sequence"));

        JSONObject counted = new JSONObject(TestHost.call("GET", "/workflow/transition/21?workflowName=Tools&count=true", null).body);
        // With count=true only totals come back. similar() compares regardless of key order, and
        // the actual JSON is the failure message so a mismatch shows what was returned.
        assertTrue(counted.toString(), new JSONObject("{\"conditions\":3,\"validators\":2,\"postFunctions\":2,\"properties\":2,\"hasTriggers\":false}")
                .similar(counted));
        assertEquals("Transition '99' does not exist in Workflow 'Tools' (Live)", new JSONObject(TestHost.call("GET",
                "/workflow/transition/99?workflowName=Tools", null).body).getString("message"));
    }

    @Test
    public void aCopiedTransitionIsPastedIntoAnotherWorkflow() throws Exception {
        // Transition id 1 is not found as an action of Tools, so the copy fails and the clipboard
        // stays empty.
        assertEquals("'Action Descriptor' not found", new JSONObject(TestHost.call("POST", "/workflow/transition/clipboard/copy",
                "{\"workflowName\":\"Tools\",\"transitionId\":1,\"workflowMode\":\"live\"}").body).getString("message"));
        assertEquals("empty", new JSONObject(TestHost.call("GET", "/workflow/transition/clipboard/status", null).body).getString("status"));
        // While the clipboard is empty, asking for copy data returns status 201 rather than
        // transition data.
        assertEquals(201, TestHost.call("POST", "/workflow/getTransitionCopyData", "{\"workflowName\":\"Other\",\"workflowMode\":\"live\"}").status);

        assertEquals(200, TestHost.call("POST", "/workflow/transition/clipboard/copy", "{\"workflowName\":\"Tools\",\"transitionId\":21,\"workflowMode\":\"live\"}").status);
        assertEquals("not empty", new JSONObject(TestHost.call("GET", "/workflow/transition/clipboard/status", null).body).getString("status"));
        assertTrue(new JSONObject(TestHost.call("GET", "/workflow/transition/clipboard/show", null).body).getString("html").contains("com.example.AllowCondition"));
        JSONObject copyData = new JSONObject(TestHost.call("POST", "/workflow/getTransitionCopyData", "{\"workflowName\":\"Other\",\"workflowMode\":\"live\"}").body);
        assertEquals("Start", copyData.getString("transitionName"));
        assertEquals("Begin work", copyData.getString("transitionDescription"));
        assertEquals("Closed", copyData.getJSONArray("steps").getJSONObject(2).getString("statusName"));

        // The boolean flags choose which parts of the copied transition are carried over:
        // conditions, post functions and properties are copied, but validators and triggers are
        // not. The from and to values are passed in the form the endpoint expects.
        String paste = "{\"workflowName\":\"Other\",\"from\":\"3@@6\",\"to\":\"1@@1\",\"name\":\"Restart\",\"description\":\"Again\",\"screenId\":\"10000\","
                + "\"triggers\":false,\"conditions\":true,\"validators\":false,\"postFunctions\":true,\"transitionProperties\":true}";
        int id = new JSONObject(TestHost.call("POST", "/workflow/transition/pasteWorkflowTransition", paste).body).getInt("transitionId");
        ActionDescriptor pasted = transition("Other", false, id);
        assertEquals("Restart", pasted.getName());
        // The pasted transition's unconditional result points at step 1, as given by the "to"
        // value.
        assertEquals(1, pasted.getUnconditionalResult().getStep());
        assertEquals(CONDITIONS + "UserIsInGroup", ((ConditionDescriptor) pasted.getRestriction().getConditionsDescriptor().getConditions().get(0))
                .getArgs().get("class.name"));
        // Validators were left out by "validators":false, so none arrive even though the source
        // transition has two.
        assertTrue(pasted.getValidators().isEmpty());
        assertEquals(2, pasted.getUnconditionalResult().getPostFunctions().size());
        assertEquals("Again", pasted.getMetaAttributes().get("jira.description"));
        // Opsbar-Sequence comes from the source transition, because transitionProperties is true.
        assertEquals("10", pasted.getMetaAttributes().get("Opsbar-Sequence"));
        // The screenId in the request is stored as the jira.fieldscreen.id meta attribute.
        assertEquals("10000", pasted.getMetaAttributes().get("jira.fieldscreen.id"));
        // The new transition becomes the first action of step 3 in Other.
        assertEquals("Restart", WorkflowFixture.workflows().getWorkflow("Other").getDescriptor().getStep(3).getActions().get(0).getName());

        // Using "anyStatus" as the source makes the paste a global action. It lands at index 1 of
        // Other's global actions.
        int global = new JSONObject(TestHost.call("POST", "/workflow/transition/pasteWorkflowTransition",
                paste.replace("3@@6", "anyStatus").replace("Restart", "Anywhere")).body).getInt("transitionId");
        assertEquals("Anywhere", WorkflowFixture.workflows().getWorkflow("Other").getDescriptor().getGlobalActions().get(1).getName());
        int loop = new JSONObject(TestHost.call("POST", "/workflow/transition/pasteWorkflowTransition",
                paste.replace("3@@6", "anyStatus").replace("1@@1", "itself").replace("Restart", "Comment")).body).getInt("transitionId");
        // A target of "itself" gives an unconditional result step of -1, not a real step id.
        assertEquals(-1, transition("Other", false, loop).getUnconditionalResult().getStep());
        // Each paste gets a higher transition id than the one before, in request order.
        assertTrue(global > id && loop > global);

        assertEquals(200, TestHost.call("POST", "/workflow/transition/clipboard/clear", null).status);
        // After clear, the show endpoint reports the clipboard as empty.
        assertEquals("empty", new JSONObject(TestHost.call("GET", "/workflow/transition/clipboard/show", null).body).getString("status"));
    }

    @Test
    public void theWorkflowMapHasTheStepsTheirTransitionsAndTheirCounts() throws Exception {
        // The map is requested for the live mode of Tools and combines steps, transitions, counts,
        // screens and status properties in one reply.
        JSONObject map = new JSONObject(TestHost.call("POST", "/workflow/getWorkflowData", "{\"workflowName\":\"Tools\",\"workflowMode\":\"live\"}").body);
        assertEquals("Open", map.getJSONObject("createTransition").getString("statusName"));
        JSONArray open = map.getJSONArray("steps").getJSONObject(0).getJSONArray("actions");
        assertEquals("Start", open.getJSONObject(0).getString("name"));
        assertEquals("In Progress", open.getJSONObject(0).getJSONObject("status").getString("name"));
        // The second action listed under the first step is flagged as global.
        assertTrue(open.getJSONObject(1).getBoolean("isGlobal"));
        assertEquals(2, map.getJSONObject("transitionFunctions").getJSONObject("21").getInt("validators"));
        // Screen names are keyed as "31_name". The value is the screen registered in start().
        assertEquals("Resolve screen", map.getJSONObject("screens").getString("31_name"));
        assertEquals("false", map.getJSONObject("statusProperties").getJSONObject("3").getString("jira.issue.editable"));
        // Step 1 has no status properties, so optJSONObject returns null instead of throwing.
        assertNull(map.getJSONObject("statusProperties").optJSONObject("1"));
    }
}
