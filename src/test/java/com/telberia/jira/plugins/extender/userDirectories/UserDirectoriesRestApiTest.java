/*
 * Starts the test host with three Crowd directories, then drives the plugin's user-directory REST
 * resource through TestHost.call. The checks cover the JSON listing, a synchronise request run in
 * full and in the background, and the error replies for directories that cannot be synchronised.
 * Both tests share the directories added in start. The synchronise test leaves synchronisation
 * information on directory 10000 behind.
 */
package com.telberia.jira.plugins.extender.userDirectories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.jira.component.ComponentAccessor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestHost;

public class UserDirectoriesRestApiTest {
    @BeforeClass
    public static void start() throws Exception {
        TestHost.start(true);
        CrowdDirectoryService directories = ComponentAccessor.getComponent(CrowdDirectoryService.class);
        // The refusal messages expected below pair id 1 with 'not synchronisable' and 10001 with
        // 'not active', while 10000 is the directory that synchronises.
        directories.addDirectory(new Directory(1L, "Internal", "local users", true, false));
        directories.addDirectory(new Directory(10000L, "LDAP", "company directory", true, true));
        directories.addDirectory(new Directory(10001L, "Old LDAP", "retired", false, true));
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void directoriesAreListedAndSynchronised() throws Exception {
        JSONObject all = new JSONObject(TestHost.call("GET", "/userDirectories/all", null).body);
        JSONArray listed = all.getJSONArray("userDirectories");
        // Five checks are joined into one string, so a failure shows them all at once: the result
        // count, and the name, position, id and absence of lastSyncStatusKey of the second entry
        // before any sync. Position 2 at index 1 means positions are expected to count from 1 in
        // list order.
        assertEquals("3 LDAP 2 10000 false", all.getString("results") + " " + listed.getJSONObject(1).getString("name") + " "
                + listed.getJSONObject(1).getInt("position") + " " + listed.getJSONObject(1).getLong("id") + " "
                + listed.getJSONObject(1).has("lastSyncStatusKey"));

        // The completion message is expected only for the full, non-background request, and the
        // listing read right after it must already carry the full-completed status key.
        assertEquals("{\"message\":\"directory '10000' has been synchronized\"}",
                TestHost.call("POST", "/userDirectories/10000/synchronize?fullSynchronisation=true", null).body);
        assertNotNull(ComponentAccessor.getComponent(DirectoryManager.class).getDirectorySynchronisationInformation(10000L));
        JSONObject ldap = new JSONObject(TestHost.call("GET", "/userDirectories/all", null).body).getJSONArray("userDirectories").getJSONObject(1);
        assertEquals("synchronisation.full.completed", ldap.getString("lastSyncStatusKey"));
        assertEquals("{\"message\":\"synchronization request for directory '10000' has been sent\"}",
                TestHost.call("POST", "/userDirectories/10000/synchronize?runInBackground=true", null).body);
    }

    @Test
    public void directoriesThatCannotBeSynchronisedAreRefused() throws Exception {
        // Response toString puts the status code before the body, so each check covers both the
        // 500 and the message. Id 7 matches none of the added directories.
        assertEquals("500 {\"message\":\"directory '1' is not synchronisable\"}", TestHost.call("POST", "/userDirectories/1/synchronize", null).toString());
        assertEquals("500 {\"message\":\"directory '10001' is not active\"}", TestHost.call("POST", "/userDirectories/10001/synchronize", null).toString());
        assertEquals("500 {\"message\":\"directory '7' not found\"}", TestHost.call("POST", "/userDirectories/7/synchronize", null).toString());
    }
}
