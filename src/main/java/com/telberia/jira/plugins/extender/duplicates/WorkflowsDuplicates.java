/*
 * Finds Jira workflows that share the same set of linked status ids and reports them to
 * administrators over REST. POST /update builds a snapshot that maps a "name@@@isDraft@@@isActive"
 * key to each workflow's sorted status ids, and stores it with the caller's time as "callDate". It
 * rebuilds only when no snapshot exists or the stored time is older than the caller's. GET /get
 * serves the match list, which getFromCache() builds and stores as "responseCache"; /getOne
 * matches a single workflow name, and /test/{type} returns the raw cache entries. Every cache read
 * or write goes through one static read/write lock.
 */
package com.telberia.jira.plugins.extender.duplicates;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/workflows/duplicates")
public class WorkflowsDuplicates {

    private static final Logger log = Logger.getLogger(WorkflowsDuplicates.class);

    private final ToolsHelper toolsHelper;
    private final WorkflowManager workflowManager;
    private final ExtenderConfiguration extenderConfiguration;

    /**
     * Holds three entries, read and written only by this class: "allWFstatusesSorted" (the
     * snapshot map), "callDate" (a Long) and "responseCache" (the last match list).
     */
    private final Cache<String, Object> cache;
    /**
     * Static, so every instance shares it; each lock is taken only around the cache get/put calls
     * themselves.
     */
    private static ReadWriteLock lock = new ReentrantReadWriteLock();


    public WorkflowsDuplicates(@JiraImport WorkflowManager workflowManager,
                               @JiraImport CacheManager cacheManager,
                               ToolsHelper toolsHelper,
                               ExtenderConfiguration extenderConfiguration) {
        this.workflowManager = workflowManager;
        this.toolsHelper = toolsHelper;
        this.extenderConfiguration = extenderConfiguration;

        // There is no loader, so a missing or expired key reads as null; entries expire
        // getDuplicatesCacheTime() hours after being written, and the cache is replicated
        // synchronously by copy and can be flushed.
        this.cache = cacheManager.getCache("com.telberia.jira.plugins.extender.duplicates.wd", (CacheLoader) null,
                new CacheSettingsBuilder()
                        .replicateViaCopy().replicateSynchronously().flushable().remote()
                        .expireAfterWrite(toolsHelper.getDuplicatesCacheTime(), TimeUnit.HOURS)
                        .maxEntries(10000).build()
        );

    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/test/{type}")
    public Response debug(@PathParam("type") String type, @Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator())
            return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid())
            return toolsHelper.licenseIsInvalid();
        // All three entries are read under one read lock so that the response reflects a single
        // point in time; a type other than the two names checked below returns responseCache.
        Map<String, SortedSet> allWFstatusesSorted;
        Long callDate;
        Map<String, Object> responseCache;
        lock.readLock().lock();
        try {
            allWFstatusesSorted = (Map<String, SortedSet>) cache.get("allWFstatusesSorted");
            callDate = (Long) cache.get("callDate");
            responseCache = (Map<String, Object>) cache.get("responseCache");
        } finally {
            lock.readLock().unlock();
        }
        if (type.equals("allWFstatusesSorted")) return Response.ok(allWFstatusesSorted).build();
        if (type.equals("callDate")) return Response.ok(callDate).build();
        return Response.ok(responseCache).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/update")
    public Response updateScreensDuplicates(@QueryParam("time") final Long time,
                                            @Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator())
            return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid())
            return toolsHelper.licenseIsInvalid();
        // time is a caller-supplied timestamp compared against the stored callDate; it is required
        // because it becomes the new callDate.
        if (time == null)
            return Response.status(Response.Status.BAD_REQUEST).build();
        Long callDate = getCallDateFromCache();
        // Rebuilds only when the snapshot is absent or stale, e.g. stored 1000 and time 1500
        // rebuilds, while time 900 reuses the stored snapshot.
        if (callDate == null || callDate < time) {
            generateCache(time);
        }
        // The match list is recomputed from the snapshot on every update, and this also refreshes
        // "responseCache".
        return Response.ok(getFromCache()).build();

    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/get")
    public Response getAllDuplicates(@QueryParam("time") final Long time,
                                     @Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator())
            return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid())
            return toolsHelper.licenseIsInvalid();
        // With no snapshot yet, the response is an empty 200 rather than an error.
        if (getCallDateFromCache() == null) return Response.ok().build();
        // A stored response always carries an "objects" key, so this recomputes only when none is
        // cached, e.g. after it expires.
        if (getResponseFromCache() == null || getResponseFromCache().isEmpty())
            return Response.ok(getFromCache()).build();
        return Response.ok(getResponseFromCache()).build();

    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/getOne")
    public Response getObjectOnlyOneDuplicates(@QueryParam("id") final String id,
                                               @QueryParam("time") final Long time,
                                               @Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator())
            return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid())
            return toolsHelper.licenseIsInvalid();
        if (getCallDateFromCache() == null) return Response.ok().build();
        return Response.ok(getFromCache(id)).build();
    }

    /**
     * Lists every snapshot entry whose status set equals that of the named workflow; the name is
     * matched against non-draft keys only.
     */
    private Map<String, Object> getFromCache(String checkedConfigurationName) {
        Map<String, Object> response = new HashMap<>();
        Map<String, SortedSet> allWFstatusesSorted;
        lock.readLock().lock();
        try {
            allWFstatusesSorted = (Map<String, SortedSet>) cache.get("allWFstatusesSorted");
        } finally {
            lock.readLock().unlock();
        }
        String workflowName = checkedConfigurationName;
        response.put("name", checkedConfigurationName);
        response.put("id", checkedConfigurationName);
        String statuses = "";
        String keySec;
        String valueSec;
        ArrayList<Object> similarList = new ArrayList<>();
        ArrayList<Object> clonesList = new ArrayList<>();
        // Prefers the active non-draft entry and falls back to the inactive non-draft key, which
        // may also be absent.
        if (allWFstatusesSorted.get(workflowName + "@@@false@@@true") != null) {
            workflowName = workflowName + "@@@false@@@true";
        } else {
            workflowName = workflowName + "@@@false@@@false";
        }
        SortedSet foundStatuses = allWFstatusesSorted.get(workflowName);
        // An unknown name yields only "name" and "id", without "active".
        if (foundStatuses == null) return response;
        // Sets are compared by their string form; both sides come from TreeSets of ids in natural
        // order, so equal sets print identically.
        statuses = foundStatuses.toString();

        for (Map.Entry<String, SortedSet> entrySec : allWFstatusesSorted.entrySet()) {
            keySec = entrySec.getKey();
            valueSec = entrySec.getValue().toString();
            if (!workflowName.equals(keySec) && statuses.equals(valueSec)) {
                Map<String, Object> configData = new HashMap<String, Object>();
                // Key parts are name, draft flag and active flag, so "Main@@@true@@@false" yields
                // draft "true" and active "false" as strings.
                configData.put("name", keySec.split("@@@")[0]);
                configData.put("id", keySec.split("@@@")[0]);
                configData.put("draft", (keySec.split("@@@")[1]));
                configData.put("active", (keySec.split("@@@")[2]));
                similarList.add(configData);
            }
        }
        if (!clonesList.isEmpty()) response.put("clones", clonesList);
        if (!similarList.isEmpty()) response.put("similars", similarList);
        response.put("active", "true");
        return response;
    }

    /**
     * Builds the full list with an all-pairs scan, O(n²) over snapshot entries, and caches the
     * result as "responseCache".
     */
    private Map<String, Object> getFromCache() {
        Map<String, Object> endResponse = new HashMap<>();
        ArrayList<Object> responseArray = new ArrayList<>();

        Map<String, SortedSet> allWFstatusesSorted;
        lock.readLock().lock();
        try {
            allWFstatusesSorted = (Map<String, SortedSet>) cache.get("allWFstatusesSorted");
        } finally {
            lock.readLock().unlock();
        }
        if (allWFstatusesSorted != null) {
            String key;
            String keySec;
            String value;
            String valueSec;
            for (Map.Entry<String, SortedSet> entry : allWFstatusesSorted.entrySet()) {
                Map<String, Object> response = new HashMap<>();
                key = entry.getKey();
                value = entry.getValue().toString();
                boolean hasSimilars = false;
                // Stops at the first other key with the same status set, because only the
                // existence of a match is reported.
                for (Map.Entry<String, SortedSet> entrySec : allWFstatusesSorted.entrySet()) {
                    keySec = entrySec.getKey();
                    valueSec = entrySec.getValue().toString();
                    if (!key.equals(keySec) && value.equals(valueSec)) hasSimilars = true;
                    if (hasSimilars) break;
                }

                if (log.isDebugEnabled()) {
                    log.debug(key + " : hasSimilars" + hasSimilars);
                }
                // Only workflows with at least one match are listed; a workflow's draft and live
                // entries can each appear under the same name.
                if (hasSimilars) {
                    response.put("duplicate", false);

                    response.put("similar", hasSimilars);
                    response.put("name", key.split("@@@")[0]);
                    response.put("id", key.split("@@@")[0]);
                    responseArray.add(response);
                }
            }
        }


        // "objects" is always present and is an empty list when no snapshot exists.
        endResponse.put("objects", responseArray);
        lock.writeLock().lock();
        try {
            cache.put("responseCache", endResponse);
        } finally {
            lock.writeLock().unlock();
        }
        return endResponse;
    }

    /**
     * Reads the "workflowsCompareDrafts" setting; a missing or non-numeric value falls back to 0,
     * which leaves drafts out.
     */
    private int getConfiguration() {
        int limit = 0;
        try {
            limit = Integer.parseInt(extenderConfiguration.getNumberConfiguration("workflowsCompareDrafts"));
        } catch (Exception e) {
        }

        return limit;
    }

    private void generateCache(long callDate) {
        Map<String, SortedSet> allWFstatusesSorted = new HashMap<>();
        SortedSet statuses;
        List<JiraWorkflow> workflowsList = new ArrayList<>();
        int DIFF = getConfiguration();
        // Any positive setting adds draft workflows to the comparison.
        if (DIFF > 0) {
            workflowsList = workflowManager.getWorkflowsIncludingDrafts();
        } else {
            workflowsList.addAll(workflowManager.getWorkflows());
        }
        for (JiraWorkflow jiraWorkflow : workflowsList) {
            // The key keeps a workflow's draft and live versions apart, e.g. "Main@@@false@@@true"
            // for the active published version.
            final String workflowName = jiraWorkflow.getName() + "@@@" + jiraWorkflow.isDraftWorkflow() + "@@@" + jiraWorkflow.isActive();
            statuses = new TreeSet<>();
            for (Status status : jiraWorkflow.getLinkedStatusObjects()) {
                // Null statuses are skipped so that the TreeSet never sees a null id.
                if (status != null) statuses.add(status.getId());
            }
            allWFstatusesSorted.put(workflowName, statuses);
        }
        // Snapshot and callDate are written under one write lock so that a reader holding the read
        // lock sees both or neither.
        lock.writeLock().lock();
        try {
            cache.put("allWFstatusesSorted", allWFstatusesSorted);
            cache.put("callDate", callDate);
        } finally {
            lock.writeLock().unlock();
        }

    }

    /**
     * Returns null when no snapshot has been generated or it has expired.
     */
    private Long getCallDateFromCache() {
        Long callDate;
        lock.readLock().lock();
        try {
            callDate = (Long) cache.get("callDate");
        } finally {
            lock.readLock().unlock();
        }
        return callDate;
    }

    /**
     * Returns null until getFromCache() has stored a response, or after that entry expires.
     */
    private Map<String, Object> getResponseFromCache() {
        Map<String, Object> response;
        lock.readLock().lock();
        try {
            response = (Map<String, Object>) cache.get("responseCache");
        } finally {
            lock.readLock().unlock();
        }
        return response;
    }
}
