/*
 * Checks the workflow analyzer resources: listing the functions a vendor's plugin provides,
 * listing workflows, and finding the workflows that use a given function class. Each test starts
 * its own host through TestHost.start, licensed or not, and seeds workflows from the TOOLS fixture
 * with WorkflowFixture.put; the host is stopped once after the class. Before searching, the search
 * test changes two copies through the condition resources, so the function must also be found
 * inside a DisabledFunction and inside a TemplateFunction.
 */
package com.telberia.jira.plugins.extender.workflows.utils;

import static com.telberia.jira.plugins.extender.workflows.WorkflowFixture.CONDITIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.telberia.jira.plugins.extender.workflows.WorkflowFixture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;

import standin.TestHost;

public class WorkflowAnalyzerTest {
    /**
     * Used both as the vendor filter of the analyzer and as the key for looking up the installed
     * plugin's module names.
     */
    private static final String VENDOR = "com.telberia.jira.plugins.extender";

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void theVendorsFunctionsAndTheWorkflowsAreListed() throws Exception {
        TestHost.start(true);
        WorkflowFixture.put("Tools", WorkflowFixture.TOOLS);
        WorkflowFixture.workflows().createDraftWorkflow(null, "Tools");
        JSONObject functions = new JSONObject(TestHost.call("GET", "/workflowAnalyzer/functions/" + VENDOR, null).body);
        assertTrue(functions.getJSONArray("conditions").toString().contains("{\"classId\":\"" + CONDITIONS + "UserIsInGroup\""));
        // Pinned to the number of post-function modules the plugin registers, so adding or
        // removing one means updating 14.
        assertEquals(14, functions.getJSONArray("postFunctions").length());
        // A vendor that has no modules yields an empty validators array rather than an error.
        assertEquals(0, new JSONObject(TestHost.call("GET", "/workflowAnalyzer/functions/com.example", null).body).getJSONArray("validators").length());
        JSONArray all = new JSONObject(TestHost.call("GET", "/workflowAnalyzer/allWorkflows", null).body).getJSONArray("data");
        // jira comes first and Tools last; Tools reports isDraft because its draft was created
        // just above.
        assertEquals(3, all.length());
        assertEquals("jira", all.getJSONObject(0).getString("name"));
        assertEquals("Tools", all.getJSONObject(2).getString("name"));
        assertTrue(all.getJSONObject(2).getBoolean("isDraft"));
    }

    @Test
    public void workflowsUsingAFunctionAreFoundAlsoInsideTemplatesAndDisabledFunctions() throws Exception {
        TestHost.start(true);
        WorkflowFixture.put("Plain", WorkflowFixture.TOOLS);
        WorkflowFixture.put("Disabled", WorkflowFixture.TOOLS);
        WorkflowFixture.put("Templated", WorkflowFixture.TOOLS);
        // The plain text replace swaps UserIsInGroup for UserIsInCF, so Unused must not be counted
        // as a match.
        WorkflowFixture.put("Unused", WorkflowFixture.TOOLS.replace("UserIsInGroup", "UserIsInCF"));
        TestHost.call("POST", "/workflowTools/conditions/disable", ConditionUtilTest.at("Disabled", 21, 0, 0, "0") + "}");
        TestHost.call("POST", "/workflowTools/conditions/template",
                "{\"workflowName\":\"Templated\",\"transitionId\":21,\"from\":\"0\",\"templateName\":\"Group\",\"templateDescription\":\"\"}");

        String search = "/workflowAnalyzer/search?vendor=" + VENDOR + "&workflow=all&details=true&function=" + CONDITIONS + "UserIsInGroup";
        JSONObject found = new JSONObject(TestHost.call("GET", search, null).body);
        // The total of 3 covers Plain, Disabled and Templated. The loop below records, for each
        // match, the outer class id of the first condition of its first transition, which shows
        // the wrapper each match was found inside.
        assertEquals(3, found.getInt("total"));
        JSONArray workflows = found.getJSONArray("workflows");
        StringBuilder classes = new StringBuilder();
        for (int i = 0; i < workflows.length(); i++) {
            JSONObject condition = workflows.getJSONObject(i).getJSONArray("transitions").getJSONObject(0).getJSONArray("conditions").getJSONObject(0);
            classes.append(workflows.getJSONObject(i).getString("name")).append('=').append(condition.getString("classId").replace(CONDITIONS, "")).append(' ');
        }
        assertEquals("Plain=UserIsInGroup Disabled=DisabledFunction Templated=TemplateFunction ", classes.toString());
        // For a plain match, name is the module descriptor's name from the plugin accessor, not
        // the class id.
        assertEquals(ComponentAccessor.getPluginAccessor().getPlugin(VENDOR).getModuleDescriptor("extender-user-is-in-group-condition").getName(), workflows.getJSONObject(0).getJSONArray("transitions").getJSONObject(0)
                .getJSONArray("conditions").getJSONObject(0).getString("name"));

        assertEquals(1, new JSONObject(TestHost.call("GET", search.replace("workflow=all", "workflow=Plain"), null).body).getInt("total"));
        // Omitting the workflow parameter gives a required-field message instead of results.
        assertEquals("field 'workflow' is required", new JSONObject(TestHost.call("GET", "/workflowAnalyzer/search?vendor=" + VENDOR, null).body)
                .getString("message"));
    }

    @Test
    public void withoutALicenceTheSearchFindsNothing() throws Exception {
        // Without a licence, the analyzer still answers, but with total 0 and isLicenseIsValid
        // false, while the condition tool refuses with a message.
        TestHost.start(false);
        WorkflowFixture.put("Plain", WorkflowFixture.TOOLS);
        JSONObject found = new JSONObject(TestHost.call("GET", "/workflowAnalyzer/search?vendor=" + VENDOR + "&workflow=all&function=all", null).body);
        assertEquals(0, found.getInt("total"));
        assertEquals(false, found.getBoolean("isLicenseIsValid"));
        assertEquals("license is not valid", new JSONObject(TestHost.call("POST", "/workflowTools/conditions/getAllFunctions",
                "{\"workflowName\":\"Plain\",\"transitionId\":21}").body).getString("message"));
    }
}
