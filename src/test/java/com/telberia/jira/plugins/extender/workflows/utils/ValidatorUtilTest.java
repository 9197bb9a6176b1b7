/*
 * Exercises the validator REST resources under /workflowTools/validators and checks each effect by
 * reading the transition's validators back from the workflow. A fresh host is prepared by
 * WorkflowFixture before every test but stopped only once, after the class. Request bodies start
 * with WorkflowFixture.at and are closed with "}" by the test, which lets a test append extra
 * fields such as localStorage first. Within one test the steps build on the validator list left by
 * the previous call, so their order matters.
 */
package com.telberia.jira.plugins.extender.workflows.utils;

import static com.telberia.jira.plugins.extender.workflows.WorkflowFixture.VALIDATORS;
import static com.telberia.jira.plugins.extender.workflows.WorkflowFixture.at;
import static com.telberia.jira.plugins.extender.workflows.WorkflowFixture.transition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.opensymphony.workflow.loader.ValidatorDescriptor;
import com.telberia.jira.plugins.extender.workflows.WorkflowFixture;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import standin.JiraStandIn;
import standin.TestHost;

public class ValidatorUtilTest {
    private static final String PATH = "/workflowTools/validators";
    /**
     * Kept because the file import goes through WorkflowFixture.upload with the host rather than
     * through TestHost.call.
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

    /** The class names of the transition's validators, in order. */
    private static List<Object> validators(String workflow, int transition) {
        // Reads from WorkflowFixture.transition with the second argument false, as every check in
        // this class does, and collects each descriptor's class.name argument in list order; a
        // transition without validators gives an empty list.
        List<Object> names = new ArrayList<>();
        for (Object validator : transition(workflow, false, transition).getValidators()) {
            names.add(((ValidatorDescriptor) validator).getArgs().get("class.name"));
        }
        return names;
    }

    @Test
    public void validatorsAreClonedMovedDisabledEnabledAndDeletedInPlace() throws Exception {
        // Transition 21 starts with two validators. A clone adds a second FieldRequired, and the
        // move brings the entry at index 2 to the front, which yields the three-entry order
        // asserted next.
        assertEquals(200, TestHost.call("POST", PATH + "/clone", at("Tools", 21, 0, 1) + "}").status);
        assertEquals(200, TestHost.call("POST", PATH + "/move", at("Tools", 21, 2, 0) + "}").status);
        assertEquals("[com.example.CheckValidator, " + VALIDATORS + "FieldRequired, " + VALIDATORS + "FieldRequired]",
                validators("Tools", 21).toString());
        // Disabling index 1 replaces that validator with a DisabledFunction whose xml argument
        // still contains its selectedCFs value; enabling the same index must give selectedCFs back
        // unchanged.
        assertEquals(200, TestHost.call("POST", PATH + "/disable", at("Tools", 21, 1, 1) + "}").status);
        ValidatorDescriptor disabled = (ValidatorDescriptor) transition("Tools", false, 21).getValidators().get(1);
        assertEquals(VALIDATORS + "DisabledFunction", disabled.getArgs().get("class.name"));
        assertTrue(disabled.getArgs().get("xml").toString().contains("summary,duedate"));
        assertEquals(200, TestHost.call("POST", PATH + "/enable", at("Tools", 21, 1, 1) + "}").status);
        assertEquals("summary,duedate", ((ValidatorDescriptor) transition("Tools", false, 21).getValidators().get(1)).getArgs().get("selectedCFs"));

        // Source index 5 lies past the three entries, so the reply carries a not-found message
        // naming the element kind instead of moving anything.
        assertEquals("'Workflow Validator' not found", new JSONObject(TestHost.call("POST", PATH + "/move", at("Tools", 21, 5, 0) + "}").body)
                .getString("message"));
        // Deleting the range 0..0 removes only the first entry. The 999..999 range then empties
        // the list, unlike the out-of-range move above, which is refused.
        assertEquals(200, TestHost.call("POST", PATH + "/delete", at("Tools", 21, 0, 0) + "}").status);
        assertEquals("[" + VALIDATORS + "FieldRequired, " + VALIDATORS + "FieldRequired]", validators("Tools", 21).toString());
        assertEquals(200, TestHost.call("POST", PATH + "/delete", at("Tools", 21, 999, 999) + "}").status);
        assertTrue(validators("Tools", 21).isEmpty());
    }

    @Test
    public void copiedValidatorsArePastedInTheirOrderAndExportedToAFile() throws Exception {
        // A paste before anything is copied is answered with 201, while the same paste after the
        // copy below gets 200.
        assertEquals(201, TestHost.call("POST", PATH + "/paste", at("Other", 31, -1, 999) + ",\"localStorage\":\"\"}").status);
        assertEquals(201, TestHost.call("POST", PATH + "/copy", at("Tools", 21, 999, 999) + "}").status);
        // show reports full once the copy is stored, and empty after the clear at the end of the
        // test.
        assertEquals("full", new JSONObject(TestHost.call("POST", PATH + "/show", "{\"localStorage\":\"\"}").body).getString("status"));
        assertEquals(200, TestHost.call("POST", PATH + "/paste", at("Other", 31, -1, 999) + ",\"localStorage\":\"\"}").status);
        // The pasted entries keep transition 21's order, FieldRequired before CheckValidator.
        assertEquals("[" + VALIDATORS + "FieldRequired, com.example.CheckValidator]", validators("Other", 31).toString());

        // The clipboard export's storage string is sent back as the extender-function-validators
        // value of an uploaded file, with form fields written as name@@value, to import both
        // validators onto transition 41.
        String storage = new JSONObject(TestHost.call("GET", PATH + "/clipboard/file", null).body).getString("storage");
        assertEquals(200, WorkflowFixture.upload(host, PATH + "/import/file/toWorkflow", "workflowName@@Other", "transitionId@@41",
                "isDraft@@false", "{\"extender-function-validators\":\"" + storage + "\"}").status);
        assertEquals(2, validators("Other", 41).size());
        assertEquals(200, TestHost.call("POST", PATH + "/clear", "{}").status);
        assertEquals("empty", new JSONObject(TestHost.call("POST", PATH + "/show", "{\"localStorage\":\"\"}").body).getString("status"));
    }

    @Test
    public void validatorsOfTheLibraryArePastedInTheirOrder() throws Exception {
        // Saves transition 21's validators as one library entry. The lowercase search string still
        // finds it, so matching ignores case. PUT on library id 1 then applies that entry to
        // transition 31 of Other, in the original order.
        assertEquals(201, TestHost.call("POST", PATH + "/library", at("Tools", 21, 999, 999) + "}").status);
        JSONObject found = new JSONObject(TestHost.call("POST", PATH + "/search/library", "{\"searchString\":\"checkvalidator\"}").body);
        assertEquals(1, found.getInt("total"));
        assertEquals(200, TestHost.call("PUT", PATH + "/library/1", at("Other", 31, -1, 999) + "}").status);
        assertEquals("[" + VALIDATORS + "FieldRequired, com.example.CheckValidator]", validators("Other", 31).toString());
    }

    @Test
    public void selectedValidatorsBecomeATemplateAndAreUngroupedAgain() throws Exception {
        // from "0,1" groups both validators into one TemplateFunction named Checks. The stored
        // template's data still holds the CheckValidator, and ungroup reports the indexes "0,1" at
        // which the entries come back.
        assertEquals(200, TestHost.call("POST", PATH + "/template",
                "{\"workflowName\":\"Tools\",\"transitionId\":21,\"from\":\"0,1\",\"templateName\":\"Checks\",\"templateDescription\":\"\"}").status);
        assertEquals("[" + VALIDATORS + "TemplateFunction]", validators("Tools", 21).toString());
        JSONObject shown = new JSONObject(TestHost.call("GET", PATH + "/template/1", null).body);
        assertTrue(shown.getString("data").contains("com.example.CheckValidator"));
        assertEquals("0,1", new JSONObject(TestHost.call("POST", PATH + "/ungroup", at("Tools", 21, 0, 1) + "}").body).getString("index"));
        assertEquals("[" + VALIDATORS + "FieldRequired, com.example.CheckValidator]", validators("Tools", 21).toString());
    }

    @Test
    public void theValidatorsOfATransitionAreShownAsHtml() throws Exception {
        String all = new JSONObject(TestHost.call("POST", PATH + "/getAllFunctions", "{\"workflowName\":\"Tools\",\"transitionId\":21}").body)
                .getString("html");
        // Splitting on "<li" gives one more piece than there are list items, so 3 means one item
        // per validator, and 2 in the view of index 1 means a single item.
        assertTrue(all.split("<li").length == 3 && all.contains("com.example.CheckValidator"));
        String view = new JSONObject(TestHost.call("POST", PATH + "/view", "{\"workflowName\":\"Tools\",\"transitionId\":21,\"from\":\"1\"}").body)
                .getString("data");
        assertTrue(view.split("<li").length == 2 && view.contains("com.example.CheckValidator"));
    }
}
