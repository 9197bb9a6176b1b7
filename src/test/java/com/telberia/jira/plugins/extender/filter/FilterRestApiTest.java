/*
 * Exercises the saved-filter REST endpoints against two filters that start creates through
 * SearchRequestManager: admin's "Mine", shared globally for viewing, and bob's "Bob's". The single
 * test reads the full listing, a paged listing, the inactive-users view and a per-user view, then
 * deletes bob's filter and checks the change. The reads and the delete share one method, so the
 * read counts are always taken before the delete runs. get sends a GET through TestHost and parses
 * the response body as a JSON object.
 */
package com.telberia.jira.plugins.extender.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.sharing.SharePermission;
import com.atlassian.jira.sharing.SharePermissionImpl;
import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.sharing.rights.ShareRights;
import com.atlassian.jira.sharing.type.ShareType;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.QueryImpl;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestHost;

public class FilterRestApiTest {
    private static SearchRequestManager filters;
    private static SearchRequest adminFilter;
    private static SearchRequest bobFilter;

    @BeforeClass
    public static void start() throws Exception {
        TestHost.start(true);
        ApplicationUser bob = new ApplicationUser(20001L, "bob", "bob", "Bob", "bob@example.com", false);
        ComponentAccessor.getUserManager().addUser(bob, "bob");
        filters = ComponentAccessor.getComponent(SearchRequestManager.class);
        adminFilter = filters.create(new SearchRequest(new QueryImpl(null, null, "project = P"),
                ComponentAccessor.getUserManager().getUserByName("admin"), "Mine", null));
        // A single GLOBAL share with VIEW rights; the listing with permissions=true is expected to
        // report isGlobal true for this filter.
        adminFilter.setPermissions(new SharedEntity.SharePermissions(Collections.<SharePermission>singleton(
                new SharePermissionImpl(ShareType.Name.GLOBAL, null, null, ShareRights.VIEW))));
        // bob's filter is created second and is expected at index 1 of the full listing, which is
        // why the one-item page at startAt=1 returns "Bob's".
        bobFilter = filters.create(new SearchRequest(new QueryImpl(null, null, "assignee = bob"), bob, "Bob's", "left"));
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void filtersAreReportedAndDeleted() throws Exception {
        // total counts both filters, and values[0] is expected to be admin's filter, the first one
        // created.
        JSONObject all = get("/filter/all?permissions=true");
        assertEquals(2, all.getInt("total"));
        JSONObject mine = all.getJSONArray("values").getJSONObject(0);
        assertEquals("Mine project = P ", mine.getString("name") + " " + mine.getString("query") + " " + mine.getString("description"));
        assertEquals(true, mine.getJSONObject("permissions").getBoolean("isGlobal"));
        // Paging narrows values but not total. With startAt=1 and maxResults=1 the expected text
        // "2 1 Bob's" means total 2, one value, and that value is the second filter.
        JSONObject page = get("/filter/all?startAt=1&maxResults=1");
        assertEquals("2 1 Bob's", page.getInt("total") + " " + page.getJSONArray("values").length() + " "
                + page.getJSONArray("values").getJSONObject(0).getString("name"));
        assertEquals("assignee = bob", get("/filter/inactiveUsers").getJSONArray("values").getJSONObject(0).getString("query"));
        assertEquals(1, get("/filter/user/admin").getInt("total"));
        // An unknown user name gets a JSON message body instead of a filter list.
        assertEquals("{\"message\":\"user 'nobody' not found\"}", TestHost.call("GET", "/filter/user/nobody", null).body);

        // IDs are sent as JSON numbers and come back as strings. 999 matches no filter, so it
        // lands in filterSkipped while bob's ID lands in filterDeleted.
        String deleted = TestHost.call("DELETE", "/filter/delete", "{\"filters\":[" + bobFilter.getId() + ",999]}").body;
        assertEquals("{\"filterSkipped\":[\"999\"],\"filterDeleted\":[\"" + bobFilter.getId() + "\"]}", deleted);
        assertNull(filters.getSearchRequestById(bobFilter.getId()));
        // bob's filter was the only one the inactive-users view returned, so that view is empty
        // once it is deleted.
        assertEquals(0, get("/filter/inactiveUsers").getInt("total"));
    }

    private static JSONObject get(String path) throws Exception {
        return new JSONObject(TestHost.call("GET", path, null).body);
    }
}
