/*
 * Exposes admin REST endpoints under /jql that validate JQL or a saved filter, count matching
 * issues, bulk-link issues between two queries and bulk-set the resolution of matching issues.
 * Each POST endpoint first checks administrator rights and the license through ToolsHelper and
 * URL-decodes its JSON fields. It then resolves a query with getValidData, which reads a saved
 * filter by id or falls back to raw JQL, and checks it with isJqlValid. Bulk linking records each
 * user's progress in a shared cluster cache under the key "activeTasks", which GET /tasks reads so
 * a client can poll while a link request is still running. All cache reads and writes go through
 * one static read-write lock shared by every instance.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.query.Query;
import com.telberia.jira.plugins.extender.helper.DataBaseConnector;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * Root path for every endpoint below; each method appends its own sub-path such as /validate or
 * /linkIssues.
 */
@Path("/jql")
public class JqlAndFilterValidatorApi {

    private static final Logger log = org.apache.log4j.Logger.getLogger(JqlAndFilterValidatorApi.class);

    private final JqlQueryParser jqlQueryParser;
    private final SearchService searchService;
    private final SearchRequestManager searchRequestManager;
    private final ToolsHelper toolsHelper;
    /**
     * Holds a single entry, "activeTasks": a map from user key to that user's progress map with
     * the keys summary, min and max.
     */
    private final Cache<String, Object> cache;

    /**
     * Static, so every instance of the resource guards the same cache entry. Each get and each put
     * takes the lock separately, so a read and the write that follows it are two distinct lock
     * sections.
     */
    private static ReadWriteLock lock = new ReentrantReadWriteLock();

    public JqlAndFilterValidatorApi(
            @JiraImport SearchService searchService,
            @JiraImport SearchRequestManager searchRequestManager,
            @JiraImport CacheManager cacheManager,
            ToolsHelper toolsHelper
    ) {
        this.toolsHelper = toolsHelper;
        this.searchService = searchService;
        this.searchRequestManager = searchRequestManager;
        // Fetched from ComponentAccessor rather than passed in through the constructor parameters
        // like the other services.
        this.jqlQueryParser = ComponentAccessor.getComponent(JqlQueryParser.class);
        // Looked up by name, so code asking the CacheManager for the same name shares these
        // entries. It is remote and replicated synchronously by copy so cluster nodes see progress
        // written on another node; entries expire four hours after their last write and at most 50
        // are kept.
        this.cache = cacheManager.getCache("com.telberia.jira.plugins.extender.bulkActions", null,
                new CacheSettingsBuilder()
                        .replicateViaCopy()
                        .replicateSynchronously()
                        .flushable()
                        .remote()
                        .expireAfterWrite(4, TimeUnit.HOURS)
                        .maxEntries(50)
                        .build()
        );
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/tasks")
    public Response checkActiveTask() {
        Map<String, Object> response = new HashMap<>();
        ApplicationUser applicationUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        Map<String, Map<String, Object>> activeTasks;

        lock.readLock().lock();
        try {
            // A missing cache entry is treated as no tasks at all, so a call before any link run
            // answers "done".
            if (cache.get("activeTasks") == null) {
                activeTasks = new HashMap<>();
            } else {
                activeTasks = (Map<String, Map<String, Object>>) cache.get("activeTasks");
            }
        } finally {
            lock.readLock().unlock();
        }

        Map<String, Object> userActiveTasks = null;

        // Scans for the entry whose key equals the caller's user key; at most one can match
        // because map keys are unique.
        for (Map.Entry<String, Map<String, Object>> activeTask : activeTasks.entrySet()) {
            if (activeTask.getKey().equals(applicationUser.getKey())) {
                userActiveTasks = activeTask.getValue();
            }
        }

        if (!activeTasks.isEmpty() && userActiveTasks != null) {
            response.put("min", userActiveTasks.get("min"));
            response.put("max", userActiveTasks.get("max"));
            response.put("summary", userActiveTasks.get("summary"));
            response.put("status", "waiting");
        } else {
            response.put("status", "done");
        }

        return Response.ok(response).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/linkIssues")
    public Response chanlinkIssuesgeResolution(String jsonString) throws JSONException, UnsupportedEncodingException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        Map<String, Object> response = new HashMap<>();
        IssueLinkManager issueLinkManager = ComponentAccessor.getComponent(IssueLinkManager.class);
        ApplicationUser applicationUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        String linkType = jsonObject.getString("linkType");
        // Fields are URL-decoded as UTF-8 first, so the client must send them encoded; URLDecoder
        // also turns + into a space.
        List<String> validData = getValidData(
                java.net.URLDecoder.decode(jsonObject.getString("jql"), "UTF-8"),
                java.net.URLDecoder.decode(jsonObject.getString("filter"), "UTF-8")
        );

        // getValidData always returns two entries: index 0 is the JQL to run, index 1 is "valid"
        // or the error text.
        String validJql = validData.get(0);
        String validMessage = validData.get(1);

        if (!validMessage.equals("valid")) {
            return returnNotValid(validMessage);
        }

        validData = getValidData(
                java.net.URLDecoder.decode(jsonObject.getString("jqlTwo"), "UTF-8"),
                java.net.URLDecoder.decode(jsonObject.getString("filterTwo"), "UTF-8")
        );
        String validJqlTwo = validData.get(0);
        String validMessageTwo = validData.get(1);

        if (!validMessageTwo.equals("valid")) {
            return returnNotValid(validMessageTwo);
        }

        if (log.isDebugEnabled()) {
            log.debug("try link issues");
        }
        String summary = "";
        int totalIssues = 0;
        int index = 1;
        try {
            // Both searches run with the caller's permissions and no page limit, so all matches
            // are loaded into memory before linking starts.
            List<Issue> issueList = getIssuesFromQuery(applicationUser, jqlQueryParser.parseQuery(validJql));
            List<Issue> issueListTwo = getIssuesFromQuery(applicationUser, jqlQueryParser.parseQuery(validJqlTwo));

            // Seeds the progress entry with min 1 and the first list's size before any link
            // exists; writeTaskToCache skips this when the list is empty, so a poller then keeps
            // seeing "done".
            writeTaskToCache(applicationUser.getKey(), index, issueList.size(), summary);

            if (!issueList.isEmpty() && !issueListTwo.isEmpty()) {
                // The reported count is the sum of both list sizes, not the number of links, and
                // it stays 0 if either list is empty. Example: 3 and 4 issues give 7 in the
                // message while 12 links are created.
                totalIssues += issueList.size() + issueListTwo.size();
            }

            // the link type id is taken from the digits of the value, the direction from "outward"
            long linkTypeLong = Long.parseLong(linkType.replaceAll("[^0-9.]", ""));

            // With outward, each first-query issue is the source of a link to each second-query
            // issue; any other value swaps the roles so second-query issues become sources. The
            // check ignores case.
            if (linkType.toLowerCase().contains("outward")) {
                for (Issue issue : issueList) {
                    long sourceIssueId = issue.getId();

                    for (Issue issueTwo : issueListTwo) {
                        issueLinkManager.createIssueLink(sourceIssueId, issueTwo.getId(), linkTypeLong, null, applicationUser);
                    }

                    // Progress is written after each source issue, with index counting the
                    // finished sources. Example with 3 sources: min goes 1 (the seed), then 1, 2,
                    // 3 against max 3.
                    writeTaskToCache(applicationUser.getKey(), index, issueList.size(), summary);
                    index++;
                }
            } else {
                for (Issue issue : issueListTwo) {
                    long sourceIssueId = issue.getId();

                    for (Issue issueTwo : issueList) {
                        issueLinkManager.createIssueLink(sourceIssueId, issueTwo.getId(), linkTypeLong, null, applicationUser);
                    }

                    writeTaskToCache(applicationUser.getKey(), index, issueListTwo.size(), summary);
                    index++;
                }
            }
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("exception: " + ex.getMessage());
            }
            ex.printStackTrace();
        }

        // Runs on success and failure alike, so the poller switches to "done" once this request
        // ends.
        deleteTaskFromCache(applicationUser.getKey());
        response.put("status", "valid");
        response.put("message", totalIssues + " issue(s) linked");

        return Response.ok(response).build();
    }

    /**
     * Removes one user's progress by reading the whole map, dropping that key and writing the map
     * back, so other users' entries are kept. Removing a key that is absent leaves the map
     * unchanged.
     */
    private void deleteTaskFromCache(String applicationUserKey) {
        Map<String, Map<String, Object>> activeTasks;

        lock.readLock().lock();
        try {
            if (cache.get("activeTasks") == null) {
                activeTasks = new HashMap<>();
            } else {
                activeTasks = (Map<String, Map<String, Object>>) cache.get("activeTasks");
            }
        } finally {
            lock.readLock().unlock();
        }

        // The map is modified outside the lock; the write lock is taken only for the put below.
        activeTasks.remove(applicationUserKey);

        lock.writeLock().lock();
        try {
            cache.put("activeTasks", activeTasks);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Stores one user's progress as a fresh map of summary, min and max, replacing any earlier
     * entry for that user. Nothing is written when min or max is 0 or less, for instance when the
     * source list is empty.
     */
    private void writeTaskToCache(String applicationUserKey, int min, int max, String summary) {
        if (min > 0 && max > 0) {
            Map<String, Map<String, Object>> activeTasks;

            lock.readLock().lock();
            try {
                if (cache.get("activeTasks") == null) {
                    activeTasks = new HashMap<>();
                } else {
                    activeTasks = (Map<String, Map<String, Object>>) cache.get("activeTasks");
                }
            } finally {
                lock.readLock().unlock();
            }


            Map<String, Object> userActiveTasks = new HashMap<>();

            userActiveTasks.put("summary", summary);
            userActiveTasks.put("min", min);
            userActiveTasks.put("max", max);

            activeTasks.put(applicationUserKey, userActiveTasks);

            lock.writeLock().lock();
            try {
                // The whole map is put back so that the cache, which replicates by copy, stores
                // the updated version.
                cache.put("activeTasks", activeTasks);
            } finally {
                lock.writeLock().unlock();
            }
        }

    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/changeResolution")
    public Response changeResolution(String jsonString) throws JSONException, UnsupportedEncodingException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        Map<String, String> response = new HashMap<>();
        JSONObject jsonObject = new JSONObject(jsonString);
        List<String> validData = getValidData(
                java.net.URLDecoder.decode(jsonObject.getString("jql"), "UTF-8"),
                java.net.URLDecoder.decode(jsonObject.getString("filter"), "UTF-8")
        );

        String validJql = validData.get(0);
        String validMessage = validData.get(1);

        if (!validMessage.equals("valid")) {
            return returnNotValid(validMessage);
        }

        int totalIssues = 0;

        try {
            ApplicationUser applicationUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            List<Issue> issueList = getIssuesFromQuery(applicationUser, jqlQueryParser.parseQuery(validJql));

            totalIssues = issueList.size();

            IssueIndexingService issueIndexingService = ComponentAccessor.getComponent(IssueIndexingService.class);
            DataBaseConnector dataBaseConnector = new DataBaseConnector();
            ResolutionManager resolutionManager = ComponentAccessor.getComponent(ResolutionManager.class);
            Resolution jiraResolution = resolutionManager.getResolution(java.net.URLDecoder.decode(jsonObject.getString("resolution"), "UTF-8"));
            StringBuilder issueIds = new StringBuilder();

            // Builds the id list for the IN clause, comma-separated with no trailing comma.
            // Example: ids 10100, 10101 and 10102 give "10100,10101,10102".
            for (int i = 0; i < totalIssues; i++) {
                Issue issue = issueList.get(i);

                issueIds.append(issue.getId());

                if (i < totalIssues - 1) {
                    issueIds.append(",");
                }
            }

            String dbQuery = dataBaseConnector.getUpdateQuery("jiraissue", "resolution", jiraResolution != null ? jiraResolution.getId() : "", "id", "in", issueIds.toString());

            if (log.isDebugEnabled()) log.debug("query: " + dbQuery);
            dataBaseConnector.runQuery(dbQuery);

            // Reindexing after the direct database write lets searches see the new resolution; it
            // runs only if runQuery did not throw.
            for (Issue issue : issueList) {
                issueIndexingService.reIndex(issue);
            }
        } catch (Exception ex) {
            if (log.isDebugEnabled()) log.debug("exception: " + ex.getMessage());
            ex.printStackTrace();
        }

        response.put("status", "valid");
        response.put("message", totalIssues + " issue(s) modified");

        return Response.ok(response).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/validate")
    public Response getValidatedQuery(String jsonString) throws JSONException, UnsupportedEncodingException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        Map<String, Object> response = new HashMap<>();
        String validMessage = isJqlValid(java.net.URLDecoder.decode(jsonObject.getString("jql"), "UTF-8"));

        if (!validMessage.equals("valid")) {
            return returnNotValid(validMessage);
        }

        response.put("status", "valid");

        return Response.ok(response).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/findIssues")
    public Response restFindIssues(String jsonString) throws JSONException, UnsupportedEncodingException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        Map<String, Object> response = new HashMap<>();
        List<String> validData = getValidData(
                java.net.URLDecoder.decode(jsonObject.getString("jql"), "UTF-8"),
                java.net.URLDecoder.decode(jsonObject.getString("filter"), "UTF-8")
        );

        String validJql = validData.get(0);
        String validMessage = validData.get(1);

        if (!validMessage.equals("valid")) {
            return returnNotValid(validMessage);
        }

        response.put("status", "valid");
        response.put("message", searchValid(validJql));

        return Response.ok(response).build();
    }

    /**
     * Requests only the first page of ten results; getTotal still gives the full match count, so
     * no issue list is built. Parse and search errors return -1 instead of throwing.
     */
    private int searchValid(String jqlQuery) {
        try {
            ApplicationUser applicationUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            Query query = jqlQueryParser.parseQuery(jqlQuery);
            PagerFilter<Issue> pagerFilter = new PagerFilter(0, 10);
            SearchResults results = searchService.search(applicationUser, query, pagerFilter);

            return results.getTotal();
        } catch (SearchException | JqlParseException se) {
            if (log.isDebugEnabled()) {
                log.debug("searchValid exception: " + se.getMessage());
            }

            return -1;
        }
    }

    /**
     * Parses, then validates the query for the logged-in user. Returns the literal "valid" that
     * every caller compares against, the validation errors each followed by a space, or "Wrong JQL
     * syntax" when parsing fails. Example: errors A and B give "A B ".
     */
    private String isJqlValid(String jql) {
        if (log.isDebugEnabled()) {
            log.debug("isJqlValid jql: " + jql);
        }

        try {
            Query query = jqlQueryParser.parseQuery(jql);
            MessageSet messageSet = searchService.validateQuery(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), query);

            if (!messageSet.hasAnyErrors()) {
                return "valid";
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("isJqlValid jql: " + messageSet.getErrorMessages().toString());
                }

                String messages = "";

                for(String message:messageSet.getErrorMessages()){
                    messages += message + " ";
                }

                return messages;
            }
        } catch (JqlParseException jpe) {
            return "Wrong JQL syntax";
        }
    }

    /**
     * Uses the unlimited pager so every matching issue is returned, then hands the results to
     * ToolsHelper to turn into an issue list.
     */
    private List<Issue> getIssuesFromQuery(ApplicationUser applicationUser, Query query) throws SearchException {
        return toolsHelper.getSearchResults(searchService.search(applicationUser, query, PagerFilter.getUnlimitedFilter()));
    }

    /**
     * Errors go out with HTTP 200 and status "not valid", so clients must check the status field
     * rather than the HTTP code.
     */
    private Response returnNotValid(String validMessage) {
        Map<String, String> response = new HashMap<>();

        response.put("status", "not valid");
        response.put("message", validMessage);

        return Response.ok(response).build();
    }

    /**
     * A non-empty filter takes precedence, and the jql argument is then ignored. A numeric filter
     * is loaded as a saved search by id, and its JQL string is validated and returned. A
     * non-numeric filter returns empty JQL together with the message from validating an empty
     * query. Example: filter "10200" yields that saved filter's JQL and its validation message.
     */
    private List<String> getValidData(String jql, String filter) {
        List<String> validData = new ArrayList<>();
        String validJql = "";
        String validMessage = "";

        if (filter != null && !filter.equals("")) {
            if (toolsHelper.isNumeric(filter)) {
                if (log.isDebugEnabled()) {
                    log.debug("filter: " + filter);
                }

                validJql = searchRequestManager.getSearchRequestById(Long.parseLong(filter)).getQuery().getQueryString();

                if (log.isDebugEnabled()) {
                    log.debug("validJql: " + validJql);
                }

                validMessage = isJqlValid(validJql);
            } else {
                validMessage = isJqlValid("");
            }
        } else {
            validJql = jql;
            validMessage = isJqlValid(validJql);
        }

        validData.add(validJql);
        validData.add(validMessage);

        if (log.isDebugEnabled()) {
            log.debug("validJql: " + validJql);
            log.debug("validMessage: " + validMessage);
        }

        return validData;
    }
}
