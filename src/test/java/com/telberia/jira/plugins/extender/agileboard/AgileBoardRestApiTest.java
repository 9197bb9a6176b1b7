/*
 * Seeds one host for the whole class: user bob, status 3 named In Progress, a filter owned by bob,
 * and raw rows in the board tables written over JDBC. The tests then check the /agileBoard
 * endpoints against those rows through their JSON replies. The tests share the rows and the static
 * filterId, and their order is not fixed, so a test that changes a row puts it back in a finally
 * block.
 */
package com.telberia.jira.plugins.extender.agileboard;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.QueryImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestHost;

public class AgileBoardRestApiTest {
    private static long filterId;

    @BeforeClass
    public static void start() throws Exception {
        TestHost.start(true);
        // The final false makes bob inactive, which puts board 1 on the inactive owner list and
        // gives it the inactive owner status.
        ApplicationUser bob = new ApplicationUser(20001L, "bob", "bob", "Bob", "bob@example.com", false);
        ComponentAccessor.getUserManager().addUser(bob, "bob");
        // Status id 3 is the one the column status row references, so the column and its status
        // report this name.
        ComponentAccessor.getComponent(StatusManager.class).addStatus(new Status("3", "In Progress", "", null));
        filterId = ComponentAccessor.getComponent(SearchRequestManager.class)
                .create(new SearchRequest(new QueryImpl(null, null, "project = P"), bob, "Board filter", null)).getId();
        // The deletes empty the six tables first, so the total of 2 counts only these rows. Values
        // are positional. Board 1 is bob's on filterId, board 2 is admin's on filter 999. Admin is
        // a USER administrator of board 2, and jira-administrators a GROUP administrator of board
        // 1. Column 7 of board 1 has a maximum of 5 and holds status 3. Working days row 5 belongs
        // to board 1. One non-working day belongs to row 5, and the other to row 1, which matches
        // board 1's id but is not its row.
        sql("DELETE FROM AO_60DB71_RAPIDVIEW", "DELETE FROM AO_60DB71_BOARDADMINS", "DELETE FROM AO_60DB71_COLUMN",
                "DELETE FROM AO_60DB71_COLUMNSTATUS", "DELETE FROM AO_60DB71_WORKINGDAYS", "DELETE FROM AO_60DB71_NONWORKINGDAY",
                // board 1 of the inactive bob on the filter, board 2 of admin on a deleted filter
                "INSERT INTO AO_60DB71_RAPIDVIEW VALUES (1,'issuetype','false','Team','bob'," + filterId + ",'true','true','custom')",
                "INSERT INTO AO_60DB71_RAPIDVIEW VALUES (2,'priority',NULL,'Ops','admin',999,'false','false','none')",
                "INSERT INTO AO_60DB71_BOARDADMINS VALUES (1,'admin','USER',2)",
                "INSERT INTO AO_60DB71_BOARDADMINS VALUES (2,'jira-administrators','GROUP',1)",
                "INSERT INTO AO_60DB71_COLUMN VALUES (7,'5',NULL,'gh.boards.inprog','0',1)",
                "INSERT INTO AO_60DB71_COLUMNSTATUS VALUES (1,'3','0',7)",
                "INSERT INTO AO_60DB71_WORKINGDAYS VALUES (5,'true','true','false','false','true','UTC','true','true',1)",
                "INSERT INTO AO_60DB71_NONWORKINGDAY VALUES (1,'2026-12-25',5)",
                "INSERT INTO AO_60DB71_NONWORKINGDAY VALUES (2,'2026-01-01',1)");
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void boardsAreReportedWithTheirConfiguration() throws Exception {
        JSONObject all = get("/agileBoard/all");
        // The total counts every board, and boards[0] is board 1.
        assertEquals(2, all.getInt("total"));
        JSONObject team = all.getJSONArray("boards").getJSONObject(0);
        assertEquals("Team", team.getString("name"));
        assertEquals("bob", team.getString("ownerName"));
        assertEquals("project = P", team.getString("jqlFilterQuery"));
        assertEquals("group", team.getJSONArray("admins").getJSONObject(0).getString("type"));
        JSONObject column = team.getJSONArray("columns").getJSONObject(0);
        assertEquals("In Progress", column.getString("name"));
        assertEquals(5, column.getInt("maxInColumn"));
        assertEquals("In Progress", column.getJSONArray("status").getJSONObject(0).getString("name"));
        // the non-working days of the board's working days row (id 5), not of a row whose id is the board's
        assertEquals("[\"2026-12-25\"]", team.getJSONArray("workingDays").getJSONObject(0).getJSONArray("nonWorkingDays").toString());

        // Paging skips one board and returns one, yet total stays 2, the count of all boards
        // rather than of the page.
        JSONObject page = get("/agileBoard/all?startAt=1&maxResults=1");
        assertEquals(2, page.getInt("total"));
        // Filter 999 has no row, so board 2's query is reported as this text instead of failing.
        assertEquals("filter does not exist", page.getJSONArray("boards").getJSONObject(0).getString("jqlFilterQuery"));
    }

    @Test
    public void boardsAreSelectedByOwnerAndAdministrator() throws Exception {
        assertEquals("[1]", ids(get("/agileBoard/owner/bob")));
        assertEquals("[1]", ids(get("/agileBoard/inactiveUsers/owner")));
        // Empty because admin, the only user named as an administrator, is active.
        assertEquals("[]", ids(get("/agileBoard/inactiveUsers/administrators")));
        // admin is an administrator of board 2 by name and of board 1 through the group
        assertEquals("[1,2]", ids(get("/agileBoard/administrator/admin")));
        // simpleData changes the reply's shape, and userTo comes back as the key of that user.
        JSONObject simple = get("/agileBoard/administrator/admin?simpleData=true&userTo=bob");
        assertEquals("bob", simple.getString("userToKey"));
        assertEquals("[\"admin\"]", simple.getJSONArray("boards").getJSONObject(0).getJSONArray("administratorUsers").toString());
        assertEquals("{\"message\":\"user 'nobody' not found\"}", TestHost.call("GET", "/agileBoard/owner/nobody", null).body);
    }

    @Test
    public void boardsOfADeletedFilterArePointedToAnother() throws Exception {
        assertEquals("[2]", ids(get("/agileBoard/withDeletedFilter")));
        // Moves board 2 onto the live filter; boards lists the ids of the boards to change.
        assertEquals(200, TestHost.call("POST", "/agileBoard/changeFilter", "{\"filterId\":" + filterId + ",\"boards\":[2]}").status);
        assertEquals("[]", ids(get("/agileBoard/withDeletedFilter")));
        // Reads the stored filter id directly to show the change reached the database. The finally
        // block then puts 999 back, so the other tests still see board 2 on a deleted filter
        // whatever order they run in.
        try (Connection connection = new DefaultOfBizConnectionFactory().getConnection(); Statement statement = connection.createStatement();
             ResultSet row = statement.executeQuery("SELECT SAVED_FILTER_ID FROM AO_60DB71_RAPIDVIEW WHERE ID = 2")) {
            row.next();
            assertEquals(filterId, row.getLong(1));
        } finally {
            sql("UPDATE AO_60DB71_RAPIDVIEW SET SAVED_FILTER_ID = 999 WHERE ID = 2");
        }
        assertEquals("{\"message\":\"field 'boards' is required\"}", TestHost.call("POST", "/agileBoard/changeFilter", "{\"filterId\":1}").body);
    }

    @Test
    public void ownerStatusCarriesTheBannerMessage() throws Exception {
        // The message is stored first, then returned together with the status of board 1's
        // inactive owner.
        TestHost.call("POST", "/agileBoard/setMessage", "{\"message\":\"The owner has left\"}");
        assertEquals("{\"message\":\"The owner has left\",\"status\":\"inactive\"}", TestHost.call("GET", "/agileBoard/checkOwnerStatus/1", null).body);
        assertEquals("active", get("/agileBoard/checkOwnerStatus/2").getString("status"));
        // An unknown board id and a non-numeric one both give status empty rather than an error.
        assertEquals("empty", get("/agileBoard/checkOwnerStatus/9").getString("status"));
        assertEquals("empty", get("/agileBoard/checkOwnerStatus/x").getString("status"));
    }

    private static JSONObject get(String path) throws Exception {
        return new JSONObject(TestHost.call("GET", path, null).body);
    }

    /**
     * Collects board ids in reply order, so these comparisons also check the order of the boards.
     */
    private static String ids(JSONObject reply) {
        JSONArray ids = new JSONArray();
        for (Object board : reply.getJSONArray("boards")) {
            ids.put(((JSONObject) board).getLong("id"));
        }
        return ids.toString();
    }

    /**
     * Runs the statements in order on one connection and stops at the first one that throws.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection connection = new DefaultOfBizConnectionFactory().getConnection(); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }
}
