/*
 * Tests the /groupUsage/search endpoint, which counts and lists every place a group is used: board
 * administrators, swimlane queries, memberships, global permissions, project role actors, saved
 * filters and notifications. start writes board rows straight into the AO_60DB71 tables over JDBC
 * and creates everything else through the Jira managers, all of it referring to group devs. The
 * same tables are cleared before and after the run, so rows left by another run or class cannot
 * shift the counts. search builds the query from a usage type, a group name and a paging suffix.
 */
package com.telberia.jira.plugins.extender.helper.group;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.QueryImpl;

import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestHost;

public class GroupUsageTest {
    /**
     * The three statements that empty the board tables. They run in start before the inserts and
     * again in stop after the host is stopped.
     */
    private static final String[] CLEAR = {"DELETE FROM AO_60DB71_RAPIDVIEW", "DELETE FROM AO_60DB71_BOARDADMINS", "DELETE FROM AO_60DB71_SWIMLANE"};

    @BeforeClass
    public static void start() throws Exception {
        TestHost.start(true);
        sql(CLEAR);
        // Board 1 "Team" is owned by bob and board 2 "Ops" by admin. devs administers both boards,
        // and admin administers board 2 only as a USER entry, so devs has two board-admin uses.
        // The single swimlane on board 1 names devs in its query.
        sql("INSERT INTO AO_60DB71_RAPIDVIEW (ID, NAME, OWNER_USER_NAME) VALUES (1, 'Team', 'bob')",
                "INSERT INTO AO_60DB71_RAPIDVIEW (ID, NAME, OWNER_USER_NAME) VALUES (2, 'Ops', 'admin')",
                "INSERT INTO AO_60DB71_BOARDADMINS VALUES (1, 'devs', 'GROUP', 1)", "INSERT INTO AO_60DB71_BOARDADMINS VALUES (2, 'devs', 'GROUP', 2)",
                "INSERT INTO AO_60DB71_BOARDADMINS VALUES (3, 'admin', 'USER', 2)",
                "INSERT INTO AO_60DB71_SWIMLANE (ID, NAME, LONG_QUERY, RAPID_VIEW_ID) VALUES (1, 'Dev', 'assignee in membersOf(devs)', 1)");
        ApplicationUser bob = new ApplicationUser(20001L, "bob", "bob", "Bob", "bob@example.com", true);
        ComponentAccessor.getUserManager().addUser(bob, "bob");
        // bob's membership is the only Membership use of devs; the details test expects userName
        // bob and display name Bob.
        ComponentAccessor.getGroupManager().addUserToGroup(bob, ComponentAccessor.getGroupManager().createGroup("devs"));
        // Granting ADMINISTER to devs gives the single GlobalPermissionEntry counted for it.
        ComponentAccessor.getGlobalPermissionManager().addPermission(GlobalPermissionKey.ADMINISTER, "devs");
        Project project = new Project(10000L, "P", "Portal");
        ComponentAccessor.getProjectManager().addProject(project);
        ProjectRoleManager roles = ComponentAccessor.getComponent(ProjectRoleManager.class);
        // A new "Developers" role in project P with devs as actor gives the single
        // ProjectRoleActor use, reported as key P and role name Developers.
        roles.addGroupToProjectRole("devs", roles.createRole(new ProjectRole(null, "Developers", "")), project);
        // The filter's query names devs, giving the single SearchRequest use, reported under its
        // name "Devs' issues".
        ComponentAccessor.getComponent(SearchRequestManager.class)
                .create(new SearchRequest(new QueryImpl(null, null, "assignee in membersOf(devs)"), bob, "Devs' issues", null));
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
        sql(CLEAR);
    }

    private static void sql(String... statements) throws Exception {
        // Try-with-resources closes the statement and connection even when a statement throws.
        // Statements run in the order given, and a failing one stops the rest.
        try (Connection connection = new DefaultOfBizConnectionFactory().getConnection(); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    @Test
    public void usesOfAGroupAreCounted() throws Exception {
        // type=all returns one count per usage kind. The expected "2 1 1 1 1 1 0" reads as two
        // board-admin entries, one swimlane, one member, one global permission, one role actor,
        // one filter and no notification.
        JSONObject all = search("all", "devs", "&maxResults=10");
        assertEquals("2 1 1 1 1 1 0", all.getInt("AgileBoardAdministrator") + " " + all.getInt("AgileBoardSwimlane") + " "
                + all.getInt("Membership") + " " + all.getInt("GlobalPermissionEntry") + " " + all.getInt("ProjectRoleActor") + " "
                + all.getInt("SearchRequest") + " " + all.getInt("Notification"));
        // jira-administrators is expected to have one member and two global permission entries;
        // none of them are created in this class.
        JSONObject administrators = search("all", "jira-administrators", "&maxResults=10");
        assertEquals("1 2", administrators.getInt("Membership") + " " + administrators.getInt("GlobalPermissionEntry"));
    }

    @Test
    public void detailsArePagedAndNamed() throws Exception {
        // Paging over the two board-admin entries: with startAt=1 and maxResults=1, total is 2,
        // pages is 2 (two entries at one per page), and the one detail is board 2, "Ops", owner
        // admin.
        JSONObject boards = search("AgileBoardAdministrator", "devs", "&startAt=1&maxResults=1");
        JSONObject board = boards.getJSONArray("details").getJSONObject(0);
        assertEquals("2 2 1 2 Ops admin", boards.getInt("total") + " " + boards.getInt("pages") + " " + boards.getJSONArray("details").length()
                + " " + board.getString("boardId") + " " + board.getString("boardName") + " " + board.getString("boardOwnerName"));
        JSONObject member = search("Membership", "devs", "&maxResults=5").getJSONArray("details").getJSONObject(0);
        assertEquals("bob Bob", member.getString("userName") + " " + member.getString("userDisplayName"));
        JSONObject role = search("ProjectRoleActor", "devs", "&maxResults=5").getJSONArray("details").getJSONObject(0);
        assertEquals("P Developers", role.getString("projectKey") + " " + role.getString("roleName"));
        assertEquals("Devs' issues", search("SearchRequest", "devs", "&maxResults=5").getJSONArray("details").getJSONObject(0).getString("searchRequestName"));
        // A request without a type parameter fails with status 500.
        assertEquals(500, TestHost.call("GET", "/groupUsage/search?groupName=devs", null).status);
    }

    private static JSONObject search(String type, String group, String paging) throws Exception {
        return new JSONObject(TestHost.call("GET", "/groupUsage/search?type=" + type + "&groupName=" + group + paging, null).body);
    }
}
