/*
 * Exercises the transition property endpoints under /workflowTools/properties: reading, setting
 * and deleting meta attributes, copying them through a clipboard, the library, the key list for
 * the UI, and the read-only HTML table. Setup starts TestHost and puts only the Tools workflow,
 * and every request targets Tools. Each transition is addressed through the at helper with isDraft
 * false.
 */
package com.telberia.jira.plugins.extender.workflows.utils;

import static com.telberia.jira.plugins.extender.workflows.WorkflowFixture.transition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telberia.jira.plugins.extender.workflows.WorkflowFixture;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import standin.TestHost;

public class PropertiesUtilTest {
    private static final String PATH = "/workflowTools/properties";

    @Before
    public void start() throws Exception {
        TestHost.start(true);
        WorkflowFixture.put("Tools", WorkflowFixture.TOOLS);
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    /**
     * Builds a complete request body. The "more" argument is inserted before the closing brace, so
     * it must start with a comma.
     */
    private static String at(int transition, String more) {
        return "{\"workflowName\":\"Tools\",\"transitionId\":" + transition + ",\"isDraft\":false" + more + "}";
    }

    @Test
    public void propertiesAreReadSetAndDeleted() throws Exception {
        JSONObject read = new JSONObject(TestHost.call("POST", PATH + "/get", at(21, "")).body);
        // The get endpoint lists two properties. jira.description is not among them, although it
        // remains on the transition after every property is deleted.
        assertEquals("{\"opsbar-sequence\":\"10\",\"extender.transition.color\":\"red,white\"}", read.getJSONObject("properties").toString());
        // The key is sent with surrounding spaces but is stored as "jira.permission", so it is
        // trimmed first.
        assertEquals(200, TestHost.call("PUT", PATH + "/set", at(21, ",\"propertyKey\":\" jira.permission \",\"propertyValue\":\"admin\"")).status);
        assertEquals("admin", transition("Tools", false, 21).getMetaAttributes().get("jira.permission"));
        assertEquals(200, TestHost.call("DELETE", PATH + "/delete", at(21, ",\"propertyKey\":\"jira.permission\"")).status);
        assertEquals(null, transition("Tools", false, 21).getMetaAttributes().get("jira.permission"));

        // The key "all" removes every listed property. Only jira.description is left, as the next
        // assertion shows.
        assertEquals(200, TestHost.call("DELETE", PATH + "/delete", at(21, ",\"propertyKey\":\"all\"")).status);
        assertEquals("{jira.description=Begin work}", transition("Tools", false, 21).getMetaAttributes().toString());
        assertEquals(500, TestHost.call("POST", PATH + "/get", at(99, "")).status);
        // A workflow name of the template form returns an empty properties object instead of an
        // error.
        JSONObject template = new JSONObject(TestHost.call("POST", PATH + "/get",
                "{\"workflowName\":\"extender-template-condition-1\",\"transitionId\":11,\"isDraft\":false}").body);
        assertEquals(0, template.getJSONObject("properties").length());
    }

    @Test
    public void copiedPropertiesArePastedOnAnotherTransition() throws Exception {
        // Pasting while the clipboard is empty answers 201.
        assertEquals(201, TestHost.call("POST", PATH + "/paste", at(31, ",\"localStorage\":\"\"")).status);
        String storage = new JSONObject(TestHost.call("POST", PATH + "/copy", at(21, ",\"propertyKey\":\"extender.transition.color\"")).body)
                .getString("storage");
        JSONObject shown = new JSONObject(TestHost.call("POST", PATH + "/show", "{\"localStorage\":\"\"}").body);
        assertEquals("full", shown.getString("status"));
        assertEquals("com.telberia.jira.plugins.extender", shown.getJSONArray("pluginKey").getString(0));
        assertEquals(200, TestHost.call("POST", PATH + "/paste", at(31, ",\"localStorage\":\"\"")).status);
        assertEquals("red,white", transition("Tools", false, 31).getMetaAttributes().get("extender.transition.color"));

        assertEquals(200, TestHost.call("POST", PATH + "/clear", "{}").status);
        assertEquals("empty", new JSONObject(TestHost.call("POST", PATH + "/show", "{\"localStorage\":\"\"}").body).getString("status"));
        // After clear, the storage string returned by copy still pastes onto another transition.
        assertEquals(200, TestHost.call("POST", PATH + "/paste", at(41, ",\"localStorage\":\"" + storage + "\"")).status);
        assertEquals("red,white", transition("Tools", false, 41).getMetaAttributes().get("extender.transition.color"));
    }

    @Test
    public void propertiesAreKeptInTheLibraryAndPastedFromIt() throws Exception {
        // With "all", every listed property of transition 21 is stored as one library entry.
        assertEquals(201, TestHost.call("POST", PATH + "/library", at(21, ",\"propertyKey\":\"all\"")).status);
        JSONObject found = new JSONObject(TestHost.call("POST", PATH + "/search/library", "{\"searchString\":\"\"}").body);
        assertTrue(found.getJSONArray("libraries").getJSONObject(0).getString("html").contains("opsbar-sequence"));
        assertEquals(200, TestHost.call("PUT", PATH + "/library/1", at(31, "")).status);
        assertEquals("10", transition("Tools", false, 31).getMetaAttributes().get("opsbar-sequence"));
        // Loading entry 1 into the clipboard answers 201, after which show reports it as full.
        assertEquals(201, TestHost.call("POST", PATH + "/library/1", null).status);
        assertEquals("full", new JSONObject(TestHost.call("POST", PATH + "/show", "{\"localStorage\":\"\"}").body).getString("status"));
        assertEquals(200, TestHost.call("DELETE", PATH + "/library/1", null).status);
        assertEquals(0, new JSONObject(TestHost.call("POST", PATH + "/search/library", "{\"searchString\":\"\"}").body).getInt("total"));
    }

    @Test
    public void theUiGetsTheKeysNotYetChosenAndTheReadOnlyTable() throws Exception {
        // The form body decodes to keys=jira.permission==opsbar-sequence, the keys already chosen.
        // The reply lists 18 other keys, starting with jira.i18n.submit.
        JSONObject keys = new JSONObject(TestHost.call("POST", PATH + "/all", "keys=jira.permission%3D%3Dopsbar-sequence").body);
        assertEquals(18, keys.getJSONArray("results").length());
        assertEquals("jira.i18n.submit", keys.getJSONArray("results").getJSONObject(0).getString("value"));
        String html = new JSONObject(TestHost.call("POST", PATH + "/getAllFunctions", at(21, "")).body).getString("html");
        // The read-only table shows the button preview and the Opsbar-Sequence label, but not the
        // transition description.
        assertTrue(html.contains("Button preview") && html.contains("Opsbar-Sequence") && !html.contains("Begin work"));
    }
}
