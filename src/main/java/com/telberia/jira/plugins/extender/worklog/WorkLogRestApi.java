/*
 * Exposes three read-only JSON endpoints under /worklog that list worklog records chosen by a JQL
 * query, by author or by issue. Each endpoint checks the license first and then hands off to the
 * shared worklogs method. That method checks the dates and builds entity conditions: a start-date
 * window plus an author, issue or issue-list condition, with an extra author restriction to the
 * logged-in user for non-administrators. It then queries the Worklog entity through the delegator,
 * and orders and pages the rows in memory. Failures come back as server-error responses carrying a
 * message map; success returns total, startAt, maxResults and one page of worklogs.
 */
package com.telberia.jira.plugins.extender.worklog;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.query.Query;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

@Path("/worklog")
public class WorkLogRestApi {

    private static final Logger log = Logger.getLogger(WorkLogRestApi.class);
    private final UserManager userManager;
    private final ToolsHelper toolsHelper;
    private final SearchService searchService;
    private final JqlQueryParser jqlQueryParser;
    //using atlassian repo dependence
    public WorkLogRestApi(@JiraImport UserManager userManager,
                          @JiraImport SearchService searchService,
                          ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.userManager = userManager;
        this.searchService = searchService;
        // Looked up from the component registry at construction time rather than injected. It is
        // used only to validate JQL in the query endpoint.
        this.jqlQueryParser = ComponentAccessor.getComponent(JqlQueryParser.class);
    }

    /**
     * Returns worklogs on every issue the jql matches, with no date limit from the caller. startAt
     * and maxResults are ints, so a missing parameter arrives as 0; worklogs then turns a
     * maxResults of 0 into 1000.
     */
    @GET
    @Produces("application/json")
    @Path("/query")
    public Response getWorklogsForUser(
            @QueryParam("jql") final String jql,
            @QueryParam("startAt") final int startAt,
            @QueryParam("maxResults") final int maxResults,
            @QueryParam("formatDate") final boolean formatDate,
            @QueryParam("dateOrder") final String dateOrder,
            @Context HttpServletRequest request) {
        log.debug("WorkLogRestApi - query");
        log.debug("WorkLogRestApi - jql:" + jql);

        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        HashMap<String, Object> response = new HashMap<>();

        ApplicationUser applicationUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if (jql != null && !jql.equals("")) {
            // The result of this parse drives the actual search. The separately parsed Query below
            // is used only to collect validation messages.
            SearchService.ParseResult parseResult = searchService.parseQuery(applicationUser, jql);
            log.debug("WorkLogRestApi - parseResult-query:" + parseResult.getQuery());
            log.debug("WorkLogRestApi - parseResult-isValid:" + parseResult.isValid());

            List<Issue> jqlIssues;
            try {
                Query query = jqlQueryParser.parseQuery(jql);
                MessageSet messageSet = searchService.validateQuery(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), query);
                if (messageSet.hasAnyErrors()) {
                    if (log.isDebugEnabled()) {
                        log.debug("isJqlValid jql: " + messageSet.getErrorMessages().toString());
                    }
                    // Error messages are joined with a trailing space each. For example, "A" and
                    // "B" become "A B ", which is returned as details in a server error.
                    String messages = "";
                    for (String message : messageSet.getErrorMessages()) {
                        messages = messages + message + " ";
                    }
                    log.debug("WorkLogRestApi - Invalid JQL: ");
                    response.put("message", "jql is invalid");
                    response.put("details", messages);
                    return Response.serverError().entity(response).build();
                }
                // An unlimited pager fetches every matching issue; paging applies later to worklog
                // rows, not to issues.
                jqlIssues = toolsHelper.getSearchResults(searchService.search(applicationUser, parseResult.getQuery(), PagerFilter.getUnlimitedFilter()));
                log.debug("WorkLogRestApi - jqlIssues:" + jqlIssues.size());
            } catch (Exception ex) {
                log.debug("WorkLogRestApi - Invalid JQL: ");
                response.put("message", "searching jql is invalid");
                response.put("details", Arrays.toString(ex.getStackTrace()));
                return Response.serverError().entity(response).build();
            }

            Calendar now = Calendar.getInstance();
            // The window runs from 1900-01-01 to 1 January of the next year. If the current year
            // is Y, the upper bound becomes (Y+1)-01-01 23:59:59. Because apiType is "query",
            // these strings skip the format check in worklogs.
            int year = now.get(Calendar.YEAR) + 1;

            return worklogs("query", dateOrder, "1900-01-01", year + "-01-01",
                    formatDate, startAt, maxResults, null, null, jqlIssues, request);
        }

        // Reached only when jql is null or empty.
        response.put("message", "please provide jql query");
        return Response.serverError().entity(response).build();
    }

    @GET
    @Produces("application/json")
    @Path("/user/{userName}")
    public Response getWorklogsForUser(
            @QueryParam("dateFrom") final String dateFrom,
            @QueryParam("dateTo") final String dateTo,
            @QueryParam("dateOrder") final String dateOrder,
            @QueryParam("startAt") final int startAt,
            @QueryParam("maxResults") final int maxResults,
            @QueryParam("projectKey") final String projectKey,
            @QueryParam("formatDate") final boolean formatDate,
            @PathParam("userName") String userName,
            @Context HttpServletRequest request) {
        log.debug("WorkLogRestApi - userName");

        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        HashMap<String, Object> response = new HashMap<>();
        if (dateFrom == null || dateFrom.equals("")) {
            return toolsHelper.fieldRequired("dateFrom");
        }

        if (dateTo == null || dateTo.equals("")) {
            return toolsHelper.fieldRequired("dateTo");
        }

        // The lookup is by user name, but the worklog condition later matches on the user's key.
        ApplicationUser worklogUser = userManager.getUserByName(userName);
        if (worklogUser == null) {
            return toolsHelper.notExist("user",userName);
        }

        // The project key is looked up case-insensitively; an unknown key returns a not-exist
        // response, and a known key limits the worklogs to that project's issues.
        List<Issue> projectIssues = null;
        if (projectKey != null && !projectKey.equals("")) {
            Project project = ComponentAccessor.getProjectManager().getProjectObjByKeyIgnoreCase(projectKey);
            if (project == null) {
                return toolsHelper.notExist("project", projectKey);
            }
            try {
                projectIssues = new ArrayList<Issue>(ComponentAccessor.getIssueManager().getIssueObjects(
                        ComponentAccessor.getIssueManager().getIssueIdsForProject(project.getId())));
            } catch (Exception e) {
                response.put("message", "Error, please contact with plugin support");
                response.put("details", Arrays.toString(e.getStackTrace()));
                return Response.serverError().entity(response).build();
            }
        }

        return worklogs("user", dateOrder, dateFrom, dateTo,
                formatDate, startAt, maxResults, worklogUser, null, projectIssues, request);

    }

    @GET
    @Produces("application/json")
    @Path("/issue/{issueKeyOrId}")
    public Response getWorklogsForIssue(
            @QueryParam("dateFrom") final String dateFrom,
            @QueryParam("dateTo") final String dateTo,
            @QueryParam("dateOrder") final String dateOrder,
            @QueryParam("formatDate") final boolean formatDate,
            @QueryParam("startAt") final int startAt,
            @QueryParam("maxResults") final int maxResults,
            @PathParam("issueKeyOrId") String issueKeyOrId,
            @Context HttpServletRequest request) {
        log.debug("WorkLogRestApi - issue");

        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        HashMap<String, Object> response = new HashMap<>();
        if (dateFrom == null || dateFrom.equals("")) {
            return toolsHelper.fieldRequired("dateFrom");
        }

        if (dateTo == null || dateTo.equals("")) {
            return toolsHelper.fieldRequired("dateTo");
        }

        Issue issue = null;
        // A numeric path segment is treated as an issue id and anything else as an issue key. For
        // example, "10001" is looked up by id and "ABC-1" by key.
        if (toolsHelper.isNumeric(issueKeyOrId)) {
            log.debug("WorkLogRestApi - issue - isNumeric:true");
            issue = ComponentAccessor.getIssueManager().getIssueObject(Long.parseLong(issueKeyOrId));
        } else {
            log.debug("WorkLogRestApi - issue - isNumeric:false");
            issue = ComponentAccessor.getIssueManager().getIssueObject(issueKeyOrId);
        }
        if (issue == null) {
            return toolsHelper.notExist("issue", issueKeyOrId);
        }

        return worklogs("issue", dateOrder, dateFrom, dateTo, formatDate,
                startAt, maxResults, null, issue.getId(), null, request);
    }

    private Response worklogs(String apiType, String dateOrder, String dateFrom, String dateTo,
                              boolean formatDate, int startAt, int maxResults, ApplicationUser user, Long issueId,
                              List<Issue> jqlIssue, HttpServletRequest request) {

        Map<String, Object> response = new HashMap<>();

        log.debug("WorkLogRestApi - " + apiType);
        log.debug("WorkLogRestApi - dateFrom:" + dateFrom);
        log.debug("WorkLogRestApi - dateTo:" + dateTo);
        log.debug("WorkLogRestApi - formatDate:" + formatDate);
        log.debug("WorkLogRestApi - dateOrder:" + dateOrder);


        // Any order other than asc or desc (in any case), such as "newest", is reset to empty,
        // which means no ordering.
        if (dateOrder != null && !dateOrder.equals("") && !dateOrder.equalsIgnoreCase("desc") && !dateOrder.equalsIgnoreCase("asc")) {
            dateOrder = "";
        }

        // Only the user and issue endpoints are checked here. SimpleDateFormat is lenient by
        // default, so out-of-range parts like month 13 roll over instead of failing. parse also
        // ignores trailing text, so only a string whose start does not fit yyyy-MM-dd is rejected.
        if (!apiType.equals("query")) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            try {
                formatter.parse(dateFrom);
            } catch (ParseException e) {
                log.debug("WorkLogRestApi - wrong dateFrom format - " + dateFrom);
                response.put("message", "wrong dateFrom format");
                return Response.serverError().entity(response).build();
            }
            try {
                formatter.parse(dateTo);
            } catch (ParseException e) {
                log.debug("WorkLogRestApi - wrong dateTo format - " + dateTo);
                response.put("message", "wrong dateTo format");
                return Response.serverError().entity(response).build();
            }
        }

        // Both bounds are inclusive whole days: dateFrom at 00:00:00 through dateTo at 23:59:59,
        // compared against the worklog startdate. getTimestamp returns null if its input cannot be
        // parsed.
        EntityExpr startExpr = new EntityExpr("startdate", EntityOperator.GREATER_THAN_EQUAL_TO, getTimestamp(dateFrom + " 00:00:00"));
        EntityExpr endExpr = new EntityExpr("startdate", EntityOperator.LESS_THAN_EQUAL_TO, getTimestamp(dateTo + " 23:59:59"));

        EntityExpr userOrIssueExpr;
        if (apiType.equals("user")) {
            log.debug("WorkLogRestApi - user - " + user.getName());
            log.debug("WorkLogRestApi - user - " + user.getKey());
            // Worklog authors are stored as user keys, so the key is matched rather than the name.
            userOrIssueExpr = new EntityExpr("author", EntityOperator.EQUALS, user.getKey());

        } else if (apiType.equals("issue")) {
            userOrIssueExpr = new EntityExpr("issue", EntityOperator.EQUALS, issueId);

        } else {
            //jql issues
            List<Long> issueList = new ArrayList<>();
            if (jqlIssue != null && !jqlIssue.isEmpty()) {
                for (Issue issue : jqlIssue) {
                    issueList.add(issue.getId());
                }
            }
            log.debug("WorkLogRestApi - jqlIssue option in, issueList: " + issueList.toString());
            // IN over the collected issue ids. When the list is empty, the check before the query
            // means the database is never called with it.
            userOrIssueExpr = new EntityExpr("issue", EntityOperator.IN, issueList);
        }


        List<EntityExpr> entityExprs = UtilMisc.toList(startExpr, endExpr, userOrIssueExpr);


        // findByAnd requires every condition to hold. A non-administrator therefore only ever sees
        // their own worklogs within the chosen user, issue or JQL set. With no logged-in user, the
        // author must equal a null key.
        if (!toolsHelper.isJiraAdministrator()) {
            //if not administrator show only current user worklogs
            ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            String currentUserKey = currentUser != null ? currentUser.getKey() : null;
            log.debug("WorkLogRestApi - user is not admin: limit results to :: " + currentUserKey);
            EntityExpr limitToUserKey = new EntityExpr("author", EntityOperator.EQUALS, currentUserKey);
            entityExprs = UtilMisc.toList(startExpr, endExpr, userOrIssueExpr, limitToUserKey);
        }

        if (apiType.equals("user") && jqlIssue != null) {
            List<Long> projectIssueList = new ArrayList<>();
            for (Issue issue : jqlIssue) {
                projectIssueList.add(issue.getId());
            }
            entityExprs = new ArrayList<>(entityExprs);
            entityExprs.add(new EntityExpr("issue", EntityOperator.IN, projectIssueList));
        }

        List<GenericValue> worklogs = new ArrayList<GenericValue>();
        try {
            // A non-null jqlIssue comes from the query endpoint or from a project filter. No
            // matching issues leaves the list empty without touching the database.
            if (jqlIssue != null && jqlIssue.isEmpty()) {
                log.debug("WorkLogRestApi - getWorklogs QUERY: EMPTY");
            } else if (dateOrder != null && !dateOrder.equals("")) {
                List<String> orderBy = new ArrayList<String>();
                orderBy.add("startdate");
                worklogs.addAll(ComponentAccessor.getComponent(DelegatorInterface.class).findByAnd("Worklog", entityExprs, orderBy));
            } else {
                worklogs.addAll(ComponentAccessor.getComponent(DelegatorInterface.class).findByAnd("Worklog", entityExprs));
            }
            log.debug("WorkLogRestApi - getWorklogs: " + worklogs.size());
            log.debug("WorkLogRestApi - getWorklogs: " + worklogs.toString());
        } catch (Exception e) {
            response.put("message", "Error, please contact with plugin support");
            response.put("details", Arrays.toString(e.getStackTrace()));
            return Response.serverError().entity(response).build();
        }

        // Reversing the ascending result yields newest-first. With no ordering the rows keep
        // whatever order the delegator returned.
        if (dateOrder != null && dateOrder.equalsIgnoreCase("desc")) {
            Collections.reverse(worklogs);
        }

        int total = worklogs.size();
        int iterator = 0;
        // A maxResults of 0, which is also what an absent parameter gives, becomes a page size of
        // 1000.
        if (maxResults == 0) {
            maxResults = 1000;
        }

        log.debug("WorkLogRestApi - startAt:" + startAt);
        log.debug("WorkLogRestApi - maxResults:" + maxResults);
        log.debug("WorkLogRestApi - show: " + maxResults);

        ArrayList<HashMap<String, Object>> workLogLists = new ArrayList<HashMap<String, Object>>();

        // Every matching row is loaded, but only indexes in [startAt, startAt + maxResults) are
        // converted. For example, startAt 10 and maxResults 5 return rows 10 to 14, while total
        // still counts all rows.
        for (GenericValue genericValue : worklogs) {
            if (iterator >= startAt && iterator < (startAt + maxResults)) {
                HashMap<String, Object> workLogList = new HashMap<String, Object>();
                workLogList.put("user", genericValue.get("author"));
                workLogList.put("issueId", genericValue.get("issue"));
                // Each row on the page triggers an issue lookup. If no issue comes back, issueKey
                // is reported as "not exist".
                Issue issue = ComponentAccessor.getIssueManager().getIssueObject(Long.parseLong(genericValue.get("issue").toString()));
                String issueKey = "not exist";
                if (issue != null) {
                    issueKey = issue.getKey();
                }
                workLogList.put("issueKey", issueKey);
                workLogList.put("workLogDescription", genericValue.get("body"));
                workLogList.put("workLogId", genericValue.get("id"));
                // When formatDate is true, dates become "yyyy-MM-dd HH:mm:ss.SSS" strings.
                // Otherwise the raw values are left for the JSON serialisation.
                SimpleDateFormat sdfOutput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                workLogList.put("createdDate", (formatDate) ? sdfOutput.format(genericValue.get("created")) : genericValue.get("created"));
                workLogList.put("startDate", (formatDate) ? sdfOutput.format((genericValue.get("startdate"))) : genericValue.get("startdate"));
                workLogList.put("lastUpdateDate", (formatDate) ? sdfOutput.format((genericValue.get("updated"))) : genericValue.get("updated"));
                workLogList.put("lastUpdateUser", genericValue.get("updateauthor"));
                workLogList.put("timeWorked", genericValue.get("timeworked"));

                workLogLists.add(workLogList);
            }
            iterator++;
        }
        // total is the row count before paging, and maxResults reports the effective page size
        // after the 1000 default.
        response.put("total", total);
        response.put("startAt", startAt);
        response.put("maxResults", maxResults);
        response.put("worklogs", workLogLists);
        return Response.ok(response).build();
    }


    /**
     * Parses "yyyy-MM-dd HH:mm:ss" into a Timestamp. On any exception it logs at debug level and
     * returns null, which then becomes the bound in the date condition.
     */
    private Timestamp getTimestamp(String date) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date parsedDate = dateFormat.parse(date);
            Timestamp timestamp = new Timestamp(parsedDate.getTime());
            return timestamp;
        } catch (Exception e) {
            log.debug("WorkLogRestApi - getTimestamp:exception " + e.getMessage());
        }
        return null;
    }
}
