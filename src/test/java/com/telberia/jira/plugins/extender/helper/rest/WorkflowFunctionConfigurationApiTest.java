/*
 * Checks the favorite workflow function endpoints. The GET lists the saved favorites and, per
 * function kind, the plugins offering such modules. A POST with a plugin:module key toggles that
 * function in the user's favorites, and on an unlicensed host it fails with the licence message.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.workflow.WorkflowConditionModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;

import standin.TestHost;

public class WorkflowFunctionConfigurationApiTest {

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void favoriteFunctionsAreToggledAndListedWithTheVendorsFunctions() throws Exception {
        // Each test starts its own host, licensed here and unlicensed in the other; the class
        // stops whichever ran last.
        TestHost.start(true);
        Plugin tools = new Plugin("com.example.tools", "Example tools", new PluginInformation("1.0", "Example"));
        // The plugin offers only a condition module, so it shows up under conditions and not under
        // validators.
        tools.getModuleDescriptors().add(new WorkflowConditionModuleDescriptor(tools, "in-group", "In group", null, Object.class));
        ComponentAccessor.getPluginAccessor().addPlugin(tools);

        JSONObject listed = new JSONObject(TestHost.call("GET", "/favoriteFunction/admin", null).body);
        // Two functions are already saved before anything is toggled.
        assertEquals("[\"com.extender.submit.default\",\"com.extender.submitOnClick\"]", listed.getJSONArray("savedFunctions").toString());
        assertEquals("Example tools", listed.getJSONObject("conditions").getString("com.example.tools"));
        assertFalse(listed.getJSONObject("validators").has("com.example.tools"));

        // The first POST adds the key after the two saved ones, at index 2; the same POST again
        // removes it and leaves two.
        JSONObject added = new JSONObject(TestHost.call("POST", "/favoriteFunction/admin/com.example.tools:in-group", null).body);
        assertEquals("added", added.getString("status"));
        assertEquals("com.example.tools:in-group", added.getJSONArray("savedFunctions").getString(2));
        JSONObject removed = new JSONObject(TestHost.call("POST", "/favoriteFunction/admin/com.example.tools:in-group", null).body);
        assertEquals("removed", removed.getString("status"));
        assertEquals(2, removed.getJSONArray("savedFunctions").length());
    }

    @Test
    public void anUnlicensedHostGetsTheLicenceAnswer() throws Exception {
        TestHost.start(false);
        TestHost.Reply reply = TestHost.call("POST", "/favoriteFunction/admin/com.example.tools:in-group", null);
        // The reply is a 500 carrying the licence message instead of a toggle result.
        assertEquals(500, reply.status);
        assertEquals("license is not valid", new JSONObject(reply.body).getString("message"));
    }
}
