/*
 * Exercises the condition endpoints under /workflowTools/conditions and checks the results
 * directly in the workflow descriptors. The endpoints edit a transition's condition tree in place
 * (clone, move, delete, disable, enable), copy conditions through a clipboard whose storage string
 * stays usable after the clipboard is cleared, export and import files, keep conditions in a
 * searchable library, group conditions into templates, and render HTML views. Nested positions are
 * strings: cloning at "1-0" grows the group at top-level index 1, so the first number picks the
 * group and the second picks the child.
 */
package com.telberia.jira.plugins.extender.workflows.utils;

import static com.telberia.jira.plugins.extender.workflows.WorkflowFixture.CONDITIONS;
import static com.telberia.jira.plugins.extender.workflows.WorkflowFixture.transition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import com.telberia.jira.plugins.extender.workflows.WorkflowFixture;

import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import standin.JiraStandIn;
import standin.TestHost;

public class ConditionUtilTest {
    /**
     * Base path shared by every condition endpoint in this class.
     */
    private static final String PATH = "/workflowTools/conditions";
    /**
     * Kept from WorkflowFixture.start() because WorkflowFixture.upload needs it to send files.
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
     * Returns a JSON body without its closing brace, so callers can append extra fields such as
     * localStorage and then add "}". It extends WorkflowFixture.at with inPosition and an empty
     * outPosition.
     */
    static String at(String workflow, int transition, int from, int to, String inPosition) {
        return WorkflowFixture.at(workflow, transition, from, to) + ",\"inPosition\":\"" + inPosition + "\",\"outPosition\":\"\"";
    }

    /**
     * Returns the children of the transition's root conditions group. Each entry is either a
     * ConditionDescriptor or a nested ConditionsDescriptor.
     */
    private static List conditions(String workflow, int transition) {
        return transition(workflow, false, transition).getRestriction().getConditionsDescriptor().getConditions();
    }

    /**
     * Works only on single conditions; the cast fails if given a nested group.
     */
    private static Object className(Object condition) {
        return ((ConditionDescriptor) condition).getArgs().get("class.name");
    }

    @Test
    public void conditionsAreClonedMovedDeletedDisabledAndEnabledInPlace() throws Exception {
        assertEquals(200, TestHost.call("POST", PATH + "/clone", at("Tools", 21, 0, 0, "1-0") + "}").status);
        // After the clone, the group at index 1 holds three conditions.
        assertEquals(3, ((ConditionsDescriptor) conditions("Tools", 21).get(1)).getConditions().size());
        assertEquals(200, TestHost.call("POST", PATH + "/move", at("Tools", 21, 0, 1, "") + "}").status);
        // Moving from 0 to 1 swaps the top-level entries, so UserIsInGroup now sits at index 1.
        assertEquals(CONDITIONS + "UserIsInGroup", className(conditions("Tools", 21).get(1)));
        assertEquals(200, TestHost.call("POST", PATH + "/delete", at("Tools", 21, 1, 1, "0-1") + "}").status);
        // After the move the OR group sits at index 0. Deleting its child 1 brings AllowCondition
        // into position 1.
        List or = ((ConditionsDescriptor) conditions("Tools", 21).get(0)).getConditions();
        assertEquals("com.example.AllowCondition", className(or.get(1)));

        assertEquals(200, TestHost.call("POST", PATH + "/disable", at("Tools", 21, 1, 1, "1") + "}").status);
        ConditionDescriptor disabled = (ConditionDescriptor) conditions("Tools", 21).get(1);
        // Disabling replaces the condition with DisabledFunction and keeps the original
        // configuration as XML in the "xml" argument. Enabling rebuilds the class name and
        // arguments from it.
        assertEquals(CONDITIONS + "DisabledFunction", disabled.getArgs().get("class.name"));
        assertTrue(disabled.getArgs().get("xml").toString().contains("jira-administrators"));
        assertEquals(200, TestHost.call("POST", PATH + "/enable", at("Tools", 21, 1, 1, "1") + "}").status);
        ConditionDescriptor enabled = (ConditionDescriptor) conditions("Tools", 21).get(1);
        assertEquals(CONDITIONS + "UserIsInGroup", enabled.getArgs().get("class.name"));
        assertEquals("jira-administrators", enabled.getArgs().get("selectedGroups"));

        // Transition 99 does not exist in Tools, so the clone fails with a not-found message.
        TestHost.Reply unknown = TestHost.call("POST", PATH + "/clone", at("Tools", 99, 0, 0, "0") + "}");
        assertEquals("'Action Descriptor' not found", new JSONObject(unknown.body).getString("message"));
    }

    @Test
    public void aCopiedConditionIsShownAndPastedOnAnotherTransition() throws Exception {
        String show = PATH + "/show";
        assertEquals("empty", new JSONObject(TestHost.call("POST", show, "{\"localStorage\":\"\"}").body).getString("status"));
        // Pasting while the clipboard is empty returns 201 and leaves the target transition with
        // no restriction at all.
        assertEquals(201, TestHost.call("POST", PATH + "/paste", at("Other", 31, -1, 999, "") + "}").status);
        assertNull(transition("Other", false, 31).getRestriction());

        // Copying returns a storage string that the client can keep and send back later as
        // localStorage.
        String storage = new JSONObject(TestHost.call("POST", PATH + "/copy", at("Tools", 21, 1, 1, "1-1") + "}").body).getString("storage");
        JSONObject shown = new JSONObject(TestHost.call("POST", show, "{\"localStorage\":\"\"}").body);
        assertEquals("full", shown.getString("status"));
        assertTrue(shown.getString("html").contains("com.example.AllowCondition"));
        assertEquals(200, TestHost.call("POST", PATH + "/paste", at("Other", 31, -1, 999, "") + "}").status);
        // The first paste becomes the only condition on transition 31, so it sits at index 0.
        assertEquals("com.example.AllowCondition", className(conditions("Other", 31).get(0)));

        assertEquals(200, TestHost.call("POST", PATH + "/clear", "{}").status);
        assertEquals("empty", new JSONObject(TestHost.call("POST", show, "{\"localStorage\":\"\"}").body).getString("status"));
        // the storage string the browser kept still pastes, after the first condition
        assertEquals(200, TestHost.call("POST", PATH + "/paste", at("Other", 31, 0, 999, "0") + ",\"localStorage\":\"" + storage + "\"}").status);
        // The paste after the first condition leaves two conditions at the top level.
        assertEquals(2, conditions("Other", 31).size());
    }

    @Test
    public void aConditionIsExportedToAFileAndImportedIntoAWorkflowAndTheLibrary() throws Exception {
        // The file export returns the plugin keys the condition needs and a storage string.
        JSONObject file = new JSONObject(TestHost.call("POST", PATH + "/file", at("Tools", 21, 0, 0, "0") + "}").body);
        assertEquals("com.telberia.jira.plugins.extender", file.getJSONArray("pluginKey").getString(0));
        // The import accepts the storage string under the key "extender-function-conditions". The
        // later upload that uses a validators key is rejected.
        String content = "{\"extender-function-conditions\":\"" + file.getString("storage") + "\"}";

        // The target workflow, transition and draft flag are sent together with the file content.
        assertEquals(200, WorkflowFixture.upload(host, PATH + "/import/file/toWorkflow",
                "workflowName@@Other", "transitionId@@31", "isDraft@@false", content).status);
        assertEquals("jira-administrators", ((ConditionDescriptor) conditions("Other", 31).get(0)).getArgs().get("selectedGroups"));
        assertEquals(200, WorkflowFixture.upload(host, PATH + "/import/file/toLibrary", content).status);
        JSONObject library = new JSONObject(TestHost.call("POST", PATH + "/search/library", "{\"searchString\":\"\"}").body);
        // After one library import, the search finds one entry.
        assertEquals(1, library.getInt("total"));

        TestHost.Reply wrong = WorkflowFixture.upload(host, PATH + "/import/file/toWorkflow", "{\"extender-function-validators\":\"x\"}");
        // The content uses a validators key instead of the conditions key, so the import answers
        // 500 with a hint about the expected file.
        assertEquals(500, wrong.status);
        assertEquals("Please attach correct condition *.ejson file.", new JSONObject(wrong.body).getString("message"));
    }

    @Test
    public void aConditionIsKeptInTheLibraryFoundAndPastedFromIt() throws Exception {
        assertEquals(201, TestHost.call("POST", PATH + "/library", at("Tools", 21, 0, 0, "0") + "}").status);
        assertEquals(201, TestHost.call("POST", PATH + "/library", at("Tools", 21, 1, 1, "1") + "}").status);
        // The upper-case search term finds the entry holding com.example.AllowCondition. The
        // lower-case term below finds it too, so the search ignores case.
        JSONObject found = new JSONObject(TestHost.call("POST", PATH + "/search/library", "{\"searchString\":\"ALLOWCONDITION\"}").body);
        assertEquals(1, found.getInt("total"));
        int id = found.getJSONArray("libraries").getJSONObject(0).getInt("id");
        // The second entry added gets id 2.
        assertEquals(2, id);

        assertEquals(200, TestHost.call("PUT", PATH + "/library/2", at("Other", 31, -1, 999, "") + "}").status);
        ConditionsDescriptor pasted = transition("Other", false, 31).getRestriction().getConditionsDescriptor();
        // Pasting library entry 2 puts an OR group at the root of transition 31.
        assertEquals("OR", pasted.getType());
        assertEquals("2", new JSONObject(TestHost.call("POST", PATH + "/search/library", "{\"searchString\":\"allowcondition\"}").body)
                .getJSONArray("libraries").getJSONObject(0).getString("rank"));
        assertTrue(new JSONObject(TestHost.call("GET", PATH + "/library/file/1", null).body).getString("storage").length() > 0);
        // Loading entry 1 from the library into the clipboard returns 201, after which show
        // reports it as full.
        assertEquals(201, TestHost.call("POST", PATH + "/library/1", null).status);
        assertEquals("full", new JSONObject(TestHost.call("POST", PATH + "/show", "{\"localStorage\":\"\"}").body).getString("status"));

        assertEquals(200, TestHost.call("DELETE", PATH + "/library/2", null).status);
        // Deleting entry 2 leaves one entry.
        assertEquals(1, new JSONObject(TestHost.call("POST", PATH + "/search/library", "{\"searchString\":\"\"}").body).getInt("total"));
    }

    @Test
    public void selectedConditionsBecomeATemplateThatIsManagedAndUngrouped() throws Exception {
        // "from":"1" selects top-level condition 1 to be wrapped in a new template named Roles.
        String create = "{\"workflowName\":\"Tools\",\"transitionId\":21,\"from\":\"1\",\"templateName\":\"Roles\",\"templateDescription\":\"or\"}";
        assertEquals(200, TestHost.call("POST", PATH + "/template", create).status);
        ConditionDescriptor template = (ConditionDescriptor) conditions("Tools", 21).get(1);
        assertEquals(CONDITIONS + "TemplateFunction", template.getArgs().get("class.name"));
        // The selected condition is replaced by a TemplateFunction that refers to template 1
        // through an argument.
        assertEquals("1", template.getArgs().get("conditionExtenderTemplateId"));
        // Repeating the request now targets the template itself, which cannot be nested, so it
        // fails.
        TestHost.Reply nested = TestHost.call("POST", PATH + "/template", create);
        assertEquals("Template cannot be inside another template.", new JSONObject(nested.body).getString("message"));

        JSONObject details = new JSONObject(TestHost.call("GET", PATH + "/template/1/details", null).body);
        assertEquals("Roles", details.getString("name"));
        assertEquals(1, details.getInt("workflows"));
        assertTrue(details.getString("data").contains("com.example.AllowCondition"));
        assertEquals(200, TestHost.call("POST", PATH + "/template/1", "{\"templateName\":\"Role check\",\"templateDescription\":\"\"}").status);
        // Copying template 1 creates template 2, which is then disabled. The list shows the
        // renamed template first and the disabled copy second.
        assertEquals(200, TestHost.call("POST", PATH + "/template/copy/1", "{\"templateName\":\"Copy\",\"templateDescription\":\"\"}").status);
        assertEquals(200, TestHost.call("POST", PATH + "/template/disable/2", null).status);
        JSONObject all = new JSONObject(TestHost.call("GET", PATH + "/template/all", null).body);
        assertEquals("Role check", all.getJSONArray("data").getJSONObject(0).getString("name"));
        assertTrue(all.getJSONArray("data").getJSONObject(1).getBoolean("disabled"));
        JSONObject file = new JSONObject(TestHost.call("GET", PATH + "/template/file/2", null).body);
        assertEquals("Copy", file.getString("templateName"));
        assertTrue(file.getString("storage").length() > 0);

        // Ungrouping the template at index 1 puts its OR group back at that index and returns the
        // index as "1".
        assertEquals("1", new JSONObject(TestHost.call("POST", PATH + "/ungroup", at("Tools", 21, 1, 1, "1") + "}").body).getString("index"));
        assertEquals("OR", ((ConditionsDescriptor) conditions("Tools", 21).get(1)).getType());
        assertEquals(200, TestHost.call("DELETE", PATH + "/template/1", null).status);
        // Deleting template 1 leaves only the copy.
        assertEquals(1, new JSONObject(TestHost.call("GET", PATH + "/template/all", null).body).getJSONArray("data").length());
    }

    @Test
    public void theConditionsOfATransitionAreShownAsHtml() throws Exception {
        String all = new JSONObject(TestHost.call("POST", PATH + "/getAllFunctions", "{\"workflowName\":\"Tools\",\"transitionId\":21}").body)
                .getString("html");
        // The full HTML describes the OR group as "Any of the following conditions" and includes
        // the grouped condition's class.
        assertTrue(all.contains("Any of the following conditions"));
        assertTrue(all.contains("com.example.AllowCondition"));
        String view = new JSONObject(TestHost.call("POST", PATH + "/view", "{\"workflowName\":\"Tools\",\"transitionId\":21,\"from\":\"0\"}").body)
                .getString("data");
        // Splitting on "<li" gives one more piece than there are list items. View with "from":"0"
        // renders one item, the selected condition only.
        assertEquals(1, view.split("<li").length - 1);
        assertTrue(!view.contains("com.example.AllowCondition"));
        // For an unknown transition, the error text is returned in the html field.
        assertEquals("Transition for workflow 'Tools' (draft) does not exist.", new JSONObject(TestHost.call("POST", PATH + "/getAllFunctions",
                "{\"workflowName\":\"Tools\",\"transitionId\":99}").body).getString("html"));
    }
}
