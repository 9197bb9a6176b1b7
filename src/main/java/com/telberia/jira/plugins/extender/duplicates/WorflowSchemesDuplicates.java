/*
 * Exposes Jira administrators' REST endpoints that find workflow schemes with identical or
 * overlapping issue-type-to-workflow mappings. POST /update rebuilds four per-scheme fingerprint
 * maps from every assignable scheme into a shared cache, but only when no build exists or the
 * client's time is newer than the stored callDate. /get and /getOne compare those fingerprints
 * pairwise, and the /get summary is also stored as responseCache so later calls can reuse it.
 * /compare lists the mappings that differ between two schemes, and every endpoint first checks
 * administrator rights and the license through ToolsHelper.
 */
package com.telberia.jira.plugins.extender.duplicates;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.workflow.AssignableWorkflowScheme;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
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

@Path("/workflowSchemes/duplicates")
public class WorflowSchemesDuplicates {
    private static final Logger log = Logger.getLogger(WorflowSchemesDuplicates.class);

    private final WorkflowSchemeManager workflowSchemeManager;
    private final IssueTypeManager issueTypeManager;
    private final ToolsHelper toolsHelper;

    /**
     * Holds the four maps from scheme id to fingerprint string under "sortedWSissueTypes",
     * "sortedWSworkflows", "realWSissueTypes" and "realWSworkflows", plus "callDate" (the client
     * time of the last build) and "responseCache" (the last summary from getFromCache()).
     */
    private final Cache<String, Object> cache;
    /**
     * Static, so every instance in this class loader shares it; generateCache writes all five
     * build entries under the write lock, so readers holding the read lock see maps from a single
     * build.
     */
    private static ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Данный класс предназначен для получения списка всех возможных дублирующих схем рабочих процессов
     * «Объекты» для сравнения:
     * - типы задач/списки рабочих процессов (выбираются но они не отсартированы)
     * - типы задач/списки рабочих процессов (выбираются но они отсартированы)
     */


    public WorflowSchemesDuplicates(@com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport WorkflowSchemeManager workflowSchemeManager,
                                    @com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport IssueTypeManager issueTypeManager,
                                    @com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport CacheManager cacheManager,
                                    ToolsHelper toolsHelper) {
        this.workflowSchemeManager = workflowSchemeManager;
        this.issueTypeManager = issueTypeManager;
        this.toolsHelper = toolsHelper;

        // Entries expire eight hours after being written, after which get returns null; callDate
        // then reads as null, and /get and /getOne answer with an empty body until /update runs
        // again.
        cache = cacheManager.getCache("com.telberia.jira.plugins.extender.duplicates.wsd", null,
                new CacheSettingsBuilder()
                        .replicateViaCopy()
                        .replicateSynchronously()
                        .flushable()
                        .remote()
                        .expireAfterWrite(8, TimeUnit.HOURS)
                        .maxEntries(10000)
                        .build());
    }

    /**
     * Returns the raw cached value named by type; any unrecognised type falls through to
     * responseCache. Values are null when no build has happened or entries have expired.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/test/{type}")
    public Response debug(@PathParam("type") String type, @Context HttpServletRequest request)
    {
        if( !toolsHelper.isJiraAdministrator() ) return toolsHelper.permissionViolation();
        if( !toolsHelper.isLicenseIsValid() ) return toolsHelper.licenseIsInvalid();

        // All six values are read under one read lock so they belong to the same generateCache
        // write.
        lock.readLock().lock();
        Map<Long, String> sortedWSissueTypes;
        Map<Long, String> sortedWSworkflows;
        Map<Long, String> realWSissueTypes;
        Map<Long, String> realWSworkflows;
        Long callDate;
        Map<String, Object> responseCache;
        try
        {
            sortedWSissueTypes = (Map<Long, String>)cache.get("sortedWSissueTypes");
            sortedWSworkflows = (Map<Long, String>)cache.get("sortedWSworkflows");
            realWSissueTypes = (Map<Long, String>)cache.get("realWSissueTypes");
            realWSworkflows = (Map<Long, String>)cache.get("realWSworkflows");
            callDate = (Long)cache.get("callDate");
            responseCache = (Map<String, Object>)cache.get("responseCache");
        }
        finally
        {
            lock.readLock().unlock();
        }

        if( type.equals("sortedWSissueTypes") ) return Response.ok(sortedWSissueTypes).build();
        else if( type.equals("sortedWSworkflows") ) return Response.ok(sortedWSworkflows).build();
        else if( type.equals("realWSissueTypes") ) return Response.ok(realWSissueTypes).build();
        else if( type.equals("realWSworkflows") ) return Response.ok(realWSworkflows).build();
        else if( type.equals("callDate") ) return Response.ok(callDate).build();
        else return Response.ok(responseCache).build();
    }

    /**
     * Builds a diff table for the two scheme ids given in the path; see the private compareObject.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/compare/{objectOne}/{objectTwo}")
    public Response compareObject(
            @PathParam("objectOne") Long objectOne,
            @PathParam("objectTwo") Long objectTwo,
            @Context HttpServletRequest request
    )
    {
        if( !toolsHelper.isJiraAdministrator() ) return toolsHelper.permissionViolation();
        if( !toolsHelper.isLicenseIsValid() ) return toolsHelper.licenseIsInvalid();

        return Response.ok(compareObject(objectOne, objectTwo)).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/update")
    public Response updateScreensDuplicates(
            @QueryParam("time") Long time,
            @Context HttpServletRequest request
    ) {
        if( !toolsHelper.isJiraAdministrator() ) return toolsHelper.permissionViolation();
        if( !toolsHelper.isLicenseIsValid() ) return toolsHelper.licenseIsInvalid();
        if( time == null ) return Response.status(Response.Status.BAD_REQUEST).build();

        // Rebuilds only when the cache is empty or stale relative to the caller, e.g. stored 1000
        // and time 1500 triggers a rebuild, while time 900 reuses the stored maps. getFromCache()
        // then recomputes the summary either way and refreshes responseCache.
        Long callDate = getCallDateFromCache();
        if( (callDate == null) || (callDate < time) ) generateCache(time);
        return Response.ok(getFromCache()).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/get")
    public Response getAllDuplicates(
            @QueryParam("time") Long time,
            @Context HttpServletRequest request
    ) {
        if( !toolsHelper.isJiraAdministrator() ) return toolsHelper.permissionViolation();
        if( !toolsHelper.isLicenseIsValid() ) return toolsHelper.licenseIsInvalid();
        // No build yet means there is nothing to compare, so an empty 200 is returned rather than
        // an error.
        if( getCallDateFromCache() == null ) return Response.ok().build();

        // Prefers the stored summary; if it is missing or empty the summary is recomputed from the
        // fingerprint maps, which also stores it again. Each getResponseFromCache call takes the
        // read lock separately.
        if( getResponseFromCache() != null && !getResponseFromCache().isEmpty() )
        {
            return Response.ok(getResponseFromCache()).build();
        }
        else
        {
            return Response.ok( getFromCache() ).build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/getOne")
    public Response getObjectOnlyOneDuplicates(
            @QueryParam("id") Long id,
            @QueryParam("time") Long time,
            @Context HttpServletRequest request
    )
    {
        if( !toolsHelper.isJiraAdministrator() ) return toolsHelper.permissionViolation();
        if( !toolsHelper.isLicenseIsValid() ) return toolsHelper.licenseIsInvalid();
        // Without a build or an id there is nothing to look up, so the response body is empty.
        if( getCallDateFromCache() == null || id == null ) return Response.ok().build();

        return Response.ok( getFromCache(id) ).build();
    }

    /**
     * Produces a map with "tableHeaders" (Issue Type, Workflow, then both scheme names) and
     * "tableRows", holding one row per mapping that is not the same in both schemes. Each row
     * gives the issue type name, the workflow, and a check/error marker for scheme one and for
     * scheme two. For example, if scheme one maps issue type 10001 to "WF A" and scheme two maps
     * it to "WF B", the first loop adds [name, "WF A", "check", "error"] and the second adds
     * [name, "WF B", "error", "check"].
     */
    @SuppressWarnings("unchecked")
    private Object compareObject(final Long objectOne, final Long objectTwo){
        /**
         * Таблица выглядит следующим образом:
         * 1) мы собираем список различий схемы и заносим его в дополнительный массив (обьеденяем объекты в маппинге)
         * 2) обьединяем нужные и ненужные данные
         */

        Map<String, Object> response = new HashMap<>();
        List<String> tableHeaderList = new ArrayList<>();

        // Получаем схемы
        AssignableWorkflowScheme schemeOne = workflowSchemeManager.getWorkflowSchemeObj(objectOne);
        AssignableWorkflowScheme schemeTwo = workflowSchemeManager.getWorkflowSchemeObj(objectTwo);

        // Заносим их в заголовок
        tableHeaderList.add("Issue Type");
        tableHeaderList.add("Workflow");
        tableHeaderList.add(schemeOne.getName());
        tableHeaderList.add(schemeTwo.getName());
        response.put("tableHeaders", tableHeaderList);

        // Сравниваем итемы
        ArrayList<ArrayList<String>> rowsArrays = new ArrayList<>();

        // The mappings are copied into plain HashMaps before comparison; each side is looked up by
        // key while the other is iterated.
        Map<String, String> schemeMapOne = getClonedMap(schemeOne.getMappings());
        Map<String, String> schemeMapTwo = getClonedMap(schemeTwo.getMappings());

        // Covers keys of scheme one whose workflow is absent or different in scheme two; identical
        // pairs produce no row.
        for( Map.Entry<String, String> entry : schemeMapOne.entrySet() )
        {
            String key = entry.getKey();
            String value = entry.getValue();

            if( value.equals(schemeMapTwo.get( key )) )
            {
                // Вроде всё верно, работаем дальше
            }
            else
            {
                ArrayList rowsArray = new ArrayList();

                // An issue type id that no longer resolves still gets a row, labelled with its id
                // instead of a name.
                rowsArray.add(issueTypeManager.getIssueType(key) == null ?
                        "Issue type 'ID: " + key + "' does not exist" : issueTypeManager.getIssueType(key).getName());
                rowsArray.add(value == null ? "Workflow '" + value + "' does not exist" : value);
                // Inside this branch the two schemes differ for this key, so the scheme-two column
                // is always "error", and the scheme-one column is "check" whenever the key has a
                // workflow.
                rowsArray.add(schemeMapOne.get( key ) == null ? "error" : "check");
                rowsArray.add(value.equals(schemeMapTwo.get( key )) ? "check" : "error");
                rowsArrays.add(rowsArray);
            }
        }

        // Mirror pass for scheme two, so keys present only in scheme two also appear, with the
        // marker columns swapped.
        for( Map.Entry<String, String> entry : schemeMapTwo.entrySet() )
        {
            String key = entry.getKey();
            String value = entry.getValue();

            if( value.equals(schemeMapOne.get( key )) )
            {
                // Вроде всё верно, работаем дальше
            }
            else
            {
                ArrayList rowsArray = new ArrayList();

                rowsArray.add(issueTypeManager.getIssueType(key) == null ?
                        "Issue type 'ID: " + key + "' does not exist" : issueTypeManager.getIssueType(key).getName());
                rowsArray.add(value == null ? "Workflow '" + value + "' does not exist" : value);
                rowsArray.add(value.equals(schemeMapOne.get( key )) ? "check" : "error");
                rowsArray.add(schemeMapTwo.get( key ) == null ? "error" : "check");
                rowsArrays.add(rowsArray);
            }
        }

        response.put("tableRows", rowsArrays);

        return response;
    }

    /**
     * Copies every entry into a new HashMap, which accepts a null key; the result can be edited
     * without touching the scheme's own mapping.
     */
    private Map<String, String> getClonedMap(Map<String, String> map)
    {
        Map<String, String> editableMap = new HashMap<>();

        for( Map.Entry<String, String> entry : map.entrySet() )
        {
            editableMap.put(entry.getKey(), entry.getValue());
        }

        return editableMap;
    }

    /**
     * Compares one scheme's fingerprints against every other cached scheme and returns its id,
     * name and, only when non-empty, the "clones" and "similars" lists of {name, id}. It uses the
     * same duplicate and similar rules as getFromCache(), but gives the names of the matching
     * schemes rather than flags.
     */
    private Map<String, Object> getFromCache(long checkedConfigurationId)
    {
        Map<String, Object> response = new HashMap<>();
        lock.readLock().lock();
        Map<Long, String> sortedWSissueTypes;
        Map<Long, String> sortedWSworkflows;
        Map<Long, String> realWSissueTypes;
        Map<Long, String> realWSworkflows;
        try
        {
            sortedWSissueTypes = (Map<Long, String>)cache.get("sortedWSissueTypes");
            sortedWSworkflows = (Map<Long, String>)cache.get("sortedWSworkflows");
            realWSissueTypes = (Map<Long, String>)cache.get("realWSissueTypes");
            realWSworkflows = (Map<Long, String>)cache.get("realWSworkflows");
        }
        finally
        {
            lock.readLock().unlock();
        }

        long key = checkedConfigurationId;
        // The long id is boxed to Long for the lookup; an id absent from the build yields null, so
        // the loop below finds no matches.
        String value = realWSissueTypes.get(checkedConfigurationId);
        ArrayList<Object> similarList = new ArrayList<>();
        ArrayList<Object> clonesList = new ArrayList<>();

        for( Map.Entry<Long, String> entrySec : realWSissueTypes.entrySet() )
        {
            long keySec = entrySec.getKey();
            String valueSec = entrySec.getValue();

            boolean hasDuplicates = false;
            boolean hasSimilars = false;

            if( value != null && key != keySec )
            {
                // A clone has the same issue types and the same workflows in the same mapping
                // order, so both order-preserving fingerprints must match.
                if( value.equals(valueSec) && realWSworkflows.get(key).equals(realWSworkflows.get(keySec)) )
                {
                    hasDuplicates = true;
                }
                else if( !value.equals(valueSec) &&
                        (sortedWSissueTypes.get(key).equals(sortedWSissueTypes.get(keySec))
                                || sortedWSworkflows.get(key).equals(sortedWSworkflows.get(keySec))) )
                {
                    hasSimilars = true;
                }

                if( hasDuplicates || hasSimilars )
                {
                    Map<String, Object> configData = new HashMap<>();

                    configData.put("name", workflowSchemeManager.getWorkflowSchemeObj(keySec).getName());
                    configData.put("id", keySec);

                    if( hasDuplicates ) clonesList.add(configData);
                    else similarList.add(configData);
                }
            }
        }

        if( !clonesList.isEmpty() ) response.put("clones", clonesList);
        if( !similarList.isEmpty() ) response.put("similars", similarList);
        response.put("id", checkedConfigurationId);
        response.put("name", workflowSchemeManager.getWorkflowSchemeObj(checkedConfigurationId).getName());
        return response;
    }

    /**
     * Builds the summary for all cached schemes: for each scheme id, an inner pass over every
     * other scheme sets the duplicate and similar flags with the same rules as the single-scheme
     * lookup. Only schemes that still exist in Jira are listed under "objects". The cost grows
     * with the square of the scheme count: 50 schemes mean 2,450 pair checks at most.
     */
    private Map<String, Object> getFromCache() {

        Map<String, Object> response = new HashMap<>();
        lock.readLock().lock();
        Map<Long, String> sortedWSissueTypes;
        Map<Long, String> sortedWSworkflows;
        Map<Long, String> realWSissueTypes;
        Map<Long, String> realWSworkflows;
        try
        {
            sortedWSissueTypes = (Map<Long, String>)cache.get("sortedWSissueTypes");
            sortedWSworkflows = (Map<Long, String>)cache.get("sortedWSworkflows");
            realWSissueTypes = (Map<Long, String>)cache.get("realWSissueTypes");
            realWSworkflows = (Map<Long, String>)cache.get("realWSworkflows");
        }
        finally
        {
            lock.readLock().unlock();
        }

        ArrayList<Object> wsResponseArray = new ArrayList<>();

        // Without a build, the response still carries an empty "objects" list.
        if( realWSissueTypes != null )
        {
            for (Map.Entry<Long, String> entry : realWSissueTypes.entrySet())
            {
                Map<String, Object> wsResponse = new HashMap<>();

                long key = entry.getKey();
                String value = entry.getValue();

                boolean hasDuplicates = false;
                boolean hasSimilars = false;
                boolean hasRecommendations = false;

                for (Map.Entry<Long, String> entrySec : realWSissueTypes.entrySet())
                {
                    long keySec = entrySec.getKey();
                    String valueSec = entrySec.getValue();

                    if (key != keySec)
                    {
                        if (value.equals(valueSec) && realWSworkflows.get(key).equals(realWSworkflows.get(keySec)))
                        {
                            hasDuplicates = true;
                            // Once a duplicate is found for this pair, the similar test and the
                            // early-exit check are skipped; the similar branch requires differing
                            // issue-type strings anyway.
                            continue;
                        }
                        else if (!value.equals(valueSec) &&
                                (sortedWSissueTypes.get(key).equals(sortedWSissueTypes.get(keySec))
                                        || sortedWSworkflows.get(key).equals(sortedWSworkflows.get(keySec))))
                        {
                            hasSimilars = true;
                        }

                        // Both flags are now known for this scheme, so the remaining pairs cannot
                        // change the result.
                        if (hasDuplicates && hasSimilars) break;
                    }
                }

                // Scheme ids from the build that have since been deleted are left out, because
                // their name cannot be read.
                if ((hasDuplicates || hasSimilars || hasRecommendations) && workflowSchemeManager.getWorkflowSchemeObj(key) != null)
                {
                    wsResponse.put("id", key);
                    wsResponse.put("duplicate", hasDuplicates);
                    wsResponse.put("similar", hasSimilars);
                    wsResponse.put("suggestion", hasRecommendations);
                    wsResponse.put("name", workflowSchemeManager.getWorkflowSchemeObj(key).getName());

                    wsResponseArray.add(wsResponse);
                }
            }
        }

        response.put("objects", wsResponseArray);

        // The read lock was released before this point; a ReentrantReadWriteLock cannot upgrade a
        // held read lock to the write lock, so taking both at once would block.
        lock.writeLock().lock();
        try
        {
            cache.put("responseCache", response);
        }
        finally
        {
            lock.writeLock().unlock();
        }

        return response;
    }

    /**
     * Computes four fingerprints per assignable scheme from its issue-type-to-workflow mapping and
     * publishes them with callDate. Sorted sets give order-independent strings such as "[10000,
     * 10001]". The "real" strings keep mapping order and length-prefix each item, so issue types
     * "1","23" give "1:12:23" and "12","3" give "2:121:3", keeping the two apart.
     */
    private void generateCache(Long callDate) {
        Map<Long, String> sortedWSissueTypes = new HashMap<>();
        Map<Long, String> sortedWSworkflows = new HashMap<>();
        Map<Long, String> realWSissueTypes = new HashMap<>();
        Map<Long, String> realWSworkflows = new HashMap<>();

        for (AssignableWorkflowScheme assignableWorkflowScheme : workflowSchemeManager.getAssignableSchemes()) {
            Long wsId = assignableWorkflowScheme.getId();

            // A TreeSet also collapses repeats, so a scheme mapping three issue types to "WF A"
            // has the workflow fingerprint "[WF A]".
            SortedSet sortedWSissueTypesWod = new TreeSet();
            SortedSet sortedWSworkflowsWod = new TreeSet();
            StringBuilder realWSissueTypesArray = new StringBuilder();
            StringBuilder realWSworkflowsArray = new StringBuilder();

            for (Map.Entry<String, String> wsEntry : assignableWorkflowScheme.getMappings().entrySet()) {
                // The null key is stored as "unassigned" so it can be sorted, measured and
                // appended like any other issue type id.
                String issueTypeId = wsEntry.getKey() == null ? "unassigned" : wsEntry.getKey();
                String workflowId = wsEntry.getValue();

                sortedWSissueTypesWod.add(issueTypeId);
                sortedWSworkflowsWod.add(workflowId);

                realWSissueTypesArray.append(issueTypeId.length()).append(':').append(issueTypeId);
                realWSworkflowsArray.append(workflowId.length()).append(':').append(workflowId);
            }

            sortedWSissueTypes.put(wsId, sortedWSissueTypesWod.toString());
            sortedWSworkflows.put(wsId, sortedWSworkflowsWod.toString());
            realWSissueTypes.put(wsId, realWSissueTypesArray.toString());
            realWSworkflows.put(wsId, realWSworkflowsArray.toString());
        }

        // The maps are built outside the lock, so the write lock is held only for the puts, and
        // readers see either the previous build or this complete one.
        lock.writeLock().lock();
        try {
            cache.put("sortedWSissueTypes", sortedWSissueTypes);
            cache.put("sortedWSworkflows", sortedWSworkflows);
            cache.put("realWSissueTypes", realWSissueTypes);
            cache.put("realWSworkflows", realWSworkflows);
            cache.put("callDate", callDate);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Null means no build has been stored or the entry expired.
     */
    private Long getCallDateFromCache()
    {
        lock.readLock().lock();
        try{
            return (Long)cache.get("callDate");
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the last summary stored by getFromCache(), or null if none is cached.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getResponseFromCache()
    {
        lock.readLock().lock();
        try {
            return (Map<String, Object>) cache.get("responseCache");
        }
        finally {
            lock.readLock().unlock();
        }
    }

}
