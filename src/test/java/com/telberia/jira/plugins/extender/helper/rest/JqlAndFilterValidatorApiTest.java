/*
 * Drives the JQL REST endpoints through TestHost with JSON POST bodies and checks their JSON
 * answers against three issues set up for every test. start() registers the issues, post() turns
 * name/value pairs into a request under /jql/, and each test reads status, message or a count from
 * the reply. Some tests also inspect the link, cache and database state behind the reply. The task
 * poll (GET /jql/tasks) is expected to report done whenever no task is recorded for the caller.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import static org.junit.Assert.assertEquals;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.QueryImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import standin.TestHost;

/** The JQL tools over three issues: ONE-1 and ONE-2 (bugs) in project ONE, TWO-1 (a task) in project TWO. */
public class JqlAndFilterValidatorApiTest {

    @Before
    public void start() throws Exception {
        // Runs before each test, so the three issues are added again ahead of every test, while
        // the host is stopped only once, after the whole class.
        TestHost.start(true);
        IssueType bug = new IssueType("1", "Bug", null, null, false);
        IssueType task = new IssueType("2", "Task", null, null, false);
        Project one = new Project(100L, "ONE", "One");
        IssueManager issues = ComponentAccessor.getIssueManager();
        issues.addIssue(new MutableIssue(20001L, "ONE-1", one, bug, null));
        issues.addIssue(new MutableIssue(20002L, "ONE-2", one, bug, null));
        issues.addIssue(new MutableIssue(20003L, "TWO-1", new Project(101L, "TWO", "Two"), task, null));
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    /**
     * Builds the request body from alternating names and values, posts it to /jql/<path> and
     * parses the reply as JSON; for example post("validate", "jql", "x") sends {"jql":"x"} to
     * /jql/validate.
     */
    private static JSONObject post(String path, String... fields) throws Exception {
        JSONObject body = new JSONObject();
        // Fields must come in name/value pairs: an odd count makes fields[i + 1] run past the end
        // of the array and throws.
        for (int i = 0; i < fields.length; i += 2) {
            body.put(fields[i], fields[i + 1]);
        }
        return new JSONObject(TestHost.call("POST", "/jql/" + path, body.toString()).body);
    }

    @Test
    public void jqlIsValidatedBySyntaxAndByField() throws Exception {
        // The JQL may arrive URL-encoded: with %20 for each space it still passes, and a valid
        // answer carries only the status.
        assertEquals("{\"status\":\"valid\"}", post("validate", "jql", "project%20=%20ONE").toString());
        // An OR of two project clauses is expected to be rejected as wrong syntax rather than run.
        JSONObject wrongSyntax = post("validate", "jql", "project = ONE OR project = TWO");
        assertEquals("not valid", wrongSyntax.getString("status"));
        assertEquals("Wrong JQL syntax", wrongSyntax.getString("message"));
        // An unknown field gives a message naming that field instead of the generic syntax text.
        assertEquals("Field 'colour' is not one the stand-in's search knows. ", post("validate", "jql", "colour = red").getString("message"));
    }

    @Test
    public void issuesOfAJqlOrASavedFilterAreCounted() throws Exception {
        SearchRequest filter = ComponentAccessor.getComponent(SearchRequestManager.class)
                .create(new SearchRequest(new QueryImpl(null, null, "issuetype = Task"), null, "Tasks", null));
        // With an empty filter only the JQL counts: project ONE holds the two bugs, so the message
        // is the number 2.
        assertEquals(2, post("findIssues", "jql", "project = ONE", "filter", "").getInt("message"));
        // With the filter's id given, the count is 1, which matches the filter's own query alone
        // (TWO-1 is the only task) rather than the JQL's 2.
        assertEquals(1, post("findIssues", "jql", "project = ONE", "filter", filter.getId().toString()).getInt("message"));
        assertEquals(0, post("findIssues", "jql", "project = ONE AND issuetype = Task", "filter", "").getInt("message"));
        // A != comparison is answered as not valid, so no count comes back.
        assertEquals("not valid", post("findIssues", "jql", "project != ONE", "filter", "").getString("status"));
    }

    @Test
    public void twoIssueSetsAreLinkedOutwardOrInward() throws Exception {
        IssueLinkManager links = ComponentAccessor.getComponent(IssueLinkManager.class);
        // The first set is project ONE (ONE-1 and ONE-2) and the second is TWO-1; linkType joins
        // link type id 10000 with a direction.
        JSONObject linked = post("linkIssues", "jql", "project = ONE", "filter", "", "jqlTwo", "key = TWO-1", "filterTwo", "",
                "linkType", "10000outward");
        // The reply reports 3 for two source issues and one target, and each ONE issue ends up
        // with one outward link of type 10000 to TWO-1.
        assertEquals("3 issue(s) linked", linked.getString("message"));
        assertEquals(1, links.getOutwardLinks(20001L).size());
        assertEquals(20003L, (long) links.getOutwardLinks(20002L).get(0).getDestinationId());
        assertEquals(10000L, (long) links.getOutwardLinks(20002L).get(0).getLinkTypeId());

        // With inward the direction flips: the link is stored as an outward link from the second
        // set's TWO-1 to ONE-1.
        post("linkIssues", "jql", "key = ONE-1", "filter", "", "jqlTwo", "project = TWO", "filterTwo", "", "linkType", "10000inward");
        assertEquals(20001L, (long) links.getOutwardLinks(20003L).get(0).getDestinationId());
        // Once the links are made, the task poll reports done, so no task is left recorded for the
        // caller.
        assertEquals("done", new JSONObject(TestHost.call("GET", "/jql/tasks", null).body).getString("status"));
    }

    @Test
    public void theTaskPollAnswersOnlyTheUserWhoseTaskRuns() throws Exception {
        // A second user who owns no entry in the task cache.
        ComponentAccessor.getUserManager().addUser(new ApplicationUser("jdoe", "John Doe", "jdoe@example.com"), "secret");
        // The endpoint reads running tasks from this named cache, so writing to it directly puts a
        // task in progress without starting one.
        Cache<String, Object> cache = ComponentAccessor.getComponent(CacheManager.class)
                .getCache("com.telberia.jira.plugins.extender.bulkActions", null, new CacheSettingsBuilder().build());
        Map<String, Object> task = new HashMap<>();
        task.put("min", 2);
        task.put("max", 5);
        task.put("summary", "");
        // activeTasks maps a user name to that user's task; here only admin has one, with min 2
        // and max 5.
        cache.put("activeTasks", new HashMap<>(Collections.singletonMap("admin", task)));

        // The call without credentials runs as admin, so it gets the task back: status waiting
        // plus the task's max of 5.
        JSONObject admin = new JSONObject(TestHost.call("GET", "/jql/tasks", null).body);
        assertEquals("waiting", admin.getString("status"));
        assertEquals(5, admin.getInt("max"));
        // The other user has no entry and gets only done, even though admin's task is still
        // cached.
        assertEquals("{\"status\":\"done\"}", TestHost.call("GET", "/jql/tasks", null, "jdoe", "secret").body);
    }

    @Test
    public void theResolutionOfAQuerysIssuesIsSetInTheDatabase() throws Exception {
        ComponentAccessor.getComponent(ResolutionManager.class).addResolution(new Resolution("6", "Fixed", null));
        // The rows are written straight into jiraissue with no resolution, so the update has rows
        // to change and 20003 is a row that must stay untouched.
        try (Connection connection = new DefaultOfBizConnectionFactory().getConnection();
             PreparedStatement merge = connection.prepareStatement("MERGE INTO jiraissue (\"id\", \"resolution\") KEY (\"id\") VALUES (?, NULL)")) {
            for (long id : new long[] {20001L, 20002L, 20003L}) {
                merge.setLong(1, id);
                merge.executeUpdate();
            }
        }

        // Resolution 6 goes to the issues of project ONE only, so the reply counts two.
        assertEquals("2 issue(s) modified", post("changeResolution", "jql", "project = ONE", "filter", "", "resolution", "6").getString("message"));
        // Exactly the two changed issues are handed to reindexing, and 20003 is not.
        assertEquals(Arrays.asList(20001L, 20002L), ComponentAccessor.getComponent(IssueIndexingService.class).getReindexedIssueIds());
        try (Connection connection = new DefaultOfBizConnectionFactory().getConnection();
             PreparedStatement select = connection.prepareStatement("SELECT \"id\", \"resolution\" FROM jiraissue WHERE \"id\" >= 20001 AND \"id\" <= 20003 ORDER BY \"id\"")) {
            ResultSet rows = select.executeQuery();
            StringBuilder resolutions = new StringBuilder();
            // getString returns null for a missing resolution, and StringBuilder appends that as
            // the text null, which is how the expected string shows 20003 unchanged.
            while (rows.next()) {
                resolutions.append(rows.getLong(1)).append('=').append(rows.getString(2)).append(' ');
            }
            assertEquals("20001=6 20002=6 20003=null ", resolutions.toString());
        }
    }
}
