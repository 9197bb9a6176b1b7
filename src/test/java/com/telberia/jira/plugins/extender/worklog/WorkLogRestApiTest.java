/*
 * Tests the worklog REST resources that select worklogs by JQL, by author and by issue, filtered
 * by date range and optional project, sorted by start date and paged. One licensed host is set up
 * once for the whole class, with two projects, one issue in each, a second user and four one-hour
 * worklogs written straight to the entity delegator, so every test reads the same data. Replies
 * are compared through their ordered list of workLogId values.
 */
package com.telberia.jira.plugins.extender.worklog;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericValue;

import standin.TestHost;

public class WorkLogRestApiTest {

    @BeforeClass
    public static void start() throws Exception {
        TestHost.start(true);
        ComponentAccessor.getUserManager().addUser(new ApplicationUser("bob", "Bob", "bob@example.com"), "bob");
        Project p = new Project(10000L, "P", "Project");
        Project q = new Project(10001L, "Q", "Other");
        ComponentAccessor.getProjectManager().addProject(p);
        ComponentAccessor.getProjectManager().addProject(q);
        IssueType task = new IssueType("3", "Task", "", "", false);
        ComponentAccessor.getIssueManager().addIssue(new MutableIssue(101L, "P-1", p, task, null));
        ComponentAccessor.getIssueManager().addIssue(new MutableIssue(102L, "Q-1", q, task, null));
        // Worklogs 1, 2 and 4 are on P-1, and 3 is on Q-1. Worklog 2 belongs to the administrator,
        // and 4 starts before every dateFrom used below.
        worklog(1, 101, "bob", "2026-03-01 09:00:00", "analysis");
        worklog(2, 101, "admin", "2026-03-05 10:00:00", "review");
        worklog(3, 102, "bob", "2026-02-10 08:00:00", "other project");
        worklog(4, 101, "bob", "2025-12-31 23:00:00", "last year");
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void worklogsAreSelectedByQueryAuthorAndIssue() throws Exception {
        // Without date bounds, the JQL query returns all three P worklogs, oldest first: 4, 1, 2.
        assertEquals("[4, 1, 2]", ids(get("/worklog/query?jql=project%20%3D%20P&dateOrder=asc")));
        // The user filter keeps only that author's worklogs in range, which drops 4 (too early)
        // and 2 (other author); a projectKey given in lower case still matches P.
        assertEquals("[3, 1]", ids(get("/worklog/user/bob?dateFrom=2026-01-01&dateTo=2026-12-31&dateOrder=asc")));
        assertEquals("[1]", ids(get("/worklog/user/bob?dateFrom=2026-01-01&dateTo=2026-12-31&dateOrder=asc&projectKey=p")));
        // total counts both matches, 1 and 2, although maxResults=1 returns only the newest.
        // formatDate renders startDate with milliseconds, and timeWorked is the stored 3600
        // seconds.
        JSONObject issue = get("/worklog/issue/P-1?dateFrom=2026-01-01&dateTo=2026-03-31&dateOrder=desc&formatDate=true&maxResults=1");
        assertEquals(2, issue.getInt("total"));
        JSONObject newest = issue.getJSONArray("worklogs").getJSONObject(0);
        assertEquals("admin P-1 review 2026-03-05 10:00:00.000 3600", newest.getString("user") + " " + newest.getString("issueKey") + " "
                + newest.getString("workLogDescription") + " " + newest.getString("startDate") + " " + newest.getLong("timeWorked"));
        // The issue can be given by numeric id. With dateFrom equal to dateTo, a worklog starting
        // that morning is still returned, so dateTo covers the whole day.
        assertEquals("[1]", ids(get("/worklog/issue/101?dateFrom=2026-03-01&dateTo=2026-03-01")));
    }

    @Test
    public void wrongRequestsAndOtherUsersAreRefused() throws Exception {
        // A missing date yields a reply that is only a message object, so the whole body is
        // compared.
        assertEquals("{\"message\":\"field 'dateFrom' is required\"}", TestHost.call("GET", "/worklog/user/bob?dateTo=2026-12-31", null).body);
        assertEquals("{\"message\":\"field 'dateTo' is required\"}", TestHost.call("GET", "/worklog/issue/P-1?dateFrom=2026-01-01", null).body);
        assertEquals("wrong dateFrom format", get("/worklog/issue/P-1?dateFrom=March&dateTo=2026-12-31").getString("message"));
        assertEquals("{\"message\":\"issue 'P-9' not exist\"}", TestHost.call("GET", "/worklog/issue/P-9?dateFrom=2026-01-01&dateTo=2026-12-31", null).body);
        // A JQL the host cannot search is refused with a message rather than answered with an
        // empty list.
        assertEquals("searching jql is invalid", get("/worklog/query?jql=summary%20~%20x").getString("message"));
        // a user who is no administrator sees only his own worklogs
        String bobs = TestHost.call("GET", "/worklog/issue/P-1?dateFrom=2026-01-01&dateTo=2026-12-31", null, "bob", "bob").body;
        assertEquals("[1]", ids(new JSONObject(bobs)));
    }

    /**
     * Writes a Worklog row straight to the entity store, using start also as created and updated
     * and 3600 seconds worked; start must be in Timestamp.valueOf form, yyyy-mm-dd hh:mm:ss.
     */
    private static void worklog(long id, long issue, String author, String start, String body) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("id", id);
        fields.put("issue", issue);
        fields.put("author", author);
        fields.put("updateauthor", author);
        fields.put("body", body);
        fields.put("timeworked", 3600L);
        fields.put("startdate", Timestamp.valueOf(start));
        fields.put("created", Timestamp.valueOf(start));
        fields.put("updated", Timestamp.valueOf(start));
        ComponentAccessor.getComponent(DelegatorInterface.class).create(new GenericValue("Worklog", fields));
    }

    private static JSONObject get(String path) throws Exception {
        return new JSONObject(TestHost.call("GET", path, null).body);
    }

    /**
     * Formats the workLogId values like List.toString, for example [4, 1, 2], so one string
     * comparison checks both the selection and the order.
     */
    private static String ids(JSONObject reply) {
        StringBuilder ids = new StringBuilder();
        JSONArray worklogs = reply.getJSONArray("worklogs");
        for (int i = 0; i < worklogs.length(); i++) {
            ids.append(i == 0 ? "" : ", ").append(worklogs.getJSONObject(i).getLong("workLogId"));
        }
        return "[" + ids + "]";
    }
}
