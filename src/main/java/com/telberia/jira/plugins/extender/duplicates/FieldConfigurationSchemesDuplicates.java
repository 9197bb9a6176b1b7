/*
 * Exposes admin-only REST endpoints that find field configuration schemes whose
 * issue-type-to-field-configuration mappings match or overlap, and that compare two schemes side
 * by side. generateCache fingerprints every scheme into six maps keyed by scheme ID and stores
 * them, with the caller's time, in a replicated cache. getFromCache() then scans those maps
 * pairwise to build the summary list, which it also stores under responseCache for later reads.
 * The update endpoint must run first, since get and getOne answer empty while callDate is absent.
 * All cache reads and writes go through one static read/write lock.
 */
package com.telberia.jira.plugins.extender.duplicates;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutScheme;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutSchemeEntity;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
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

@Path("/fieldConfigurationSchemes/duplicates")
public class FieldConfigurationSchemesDuplicates {
    private static final Logger log = Logger.getLogger(FieldConfigurationSchemesDuplicates.class);
    private final FieldLayoutManager fieldLayoutManager;
    private final IssueTypeManager issueTypeManager;
    private final ToolsHelper toolsHelper;
    /**
     * Holds the six fingerprint maps, callDate and responseCache under fixed string keys;
     * generateCache and getFromCache() write them and every endpoint reads them.
     */
    private final Cache<String, Object> cache;
    /**
     * Static, so all instances in this JVM share it; the write lock makes the seven puts in
     * generateCache visible together to threads reading in this JVM, but it does not coordinate
     * other cluster nodes.
     */
    private static ReadWriteLock lock = new ReentrantReadWriteLock();


    public FieldConfigurationSchemesDuplicates(@JiraImport FieldLayoutManager fieldLayoutManager,
                                               @JiraImport IssueTypeManager issueTypeManager,
                                               @JiraImport CacheManager cacheManager,
                                               ToolsHelper toolsHelper) {
        this.fieldLayoutManager = fieldLayoutManager;
        this.toolsHelper = toolsHelper;
        this.issueTypeManager = issueTypeManager;

        // Entries are copied to other nodes synchronously and expire a configurable number of
        // hours after being written; with no loader given, a missing key reads as null, which the
        // null checks below rely on.
        this.cache = cacheManager.getCache("com.telberia.jira.plugins.extender.duplicates.fcsd", null,
                new CacheSettingsBuilder()
                        .replicateViaCopy()
                        .replicateSynchronously()
                        .flushable()
                        .remote()
                        .expireAfterWrite(toolsHelper.getDuplicatesCacheTime(), TimeUnit.HOURS)
                        .maxEntries(10000)
                        .build()
        );
    }

    /**
     * Returns one raw cached structure named by the type path segment; any unrecognised type falls
     * through to the stored summary response.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/test/{type}")
    public Response debug(@PathParam("type") String type,
                          @Context HttpServletRequest request) {
        // The administrator check runs before the license check, so a non-admin gets the
        // permission response even when the license is invalid.
        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();

        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        Map<Long, String> sortedFCSissueTypes;
        Map<Long, String> sortedFCSfieldConfigurations;
        Map<Long, String> realFCSissueTypes;
        Map<Long, String> realFCSfieldConfigurations;
        Map<Long, Map<Long, Integer>> fcsCounter;
        Map<Long, Long> fcsDefault;
        Long callDate;
        Map<String, Object> responseCache;

        // The entries are read under one read lock so they all come from the same generateCache
        // run, not from one interleaved with a rebuild.
        lock.readLock().lock();
        try {
            sortedFCSissueTypes = (Map<Long, String>) cache.get("sortedFCSissueTypes");
            sortedFCSfieldConfigurations = (Map<Long, String>) cache.get("sortedFCSfieldConfigurations");
            realFCSissueTypes = (Map<Long, String>) cache.get("realFCSissueTypes");
            realFCSfieldConfigurations = (Map<Long, String>) cache.get("realFCSfieldConfigurations");
            fcsCounter = (Map<Long, Map<Long, Integer>>) cache.get("fcsCounter");
            fcsDefault = (Map<Long, Long>) cache.get("fcsDefault");
            callDate = (Long) cache.get("callDate");
            responseCache = (Map<String, Object>) cache.get("responseCache");
        } finally {
            lock.readLock().unlock();
        }


        if (type.equals("sortedFCSissueTypes"))
            return Response.ok(sortedFCSissueTypes).build();
        else if (type.equals("sortedFCSfieldConfigurations"))
            return Response.ok(sortedFCSfieldConfigurations).build();
        else if (type.equals("realFCSissueTypes"))
            return Response.ok(realFCSissueTypes).build();
        else if (type.equals("realFCSfieldConfigurations"))
            return Response.ok(realFCSfieldConfigurations).build();
        else if (type.equals("fcsCounter"))
            return Response.ok(fcsCounter).build();
        else if (type.equals("fcsDefault"))
            return Response.ok(fcsDefault).build();
        else if (type.equals("callDate"))
            return Response.ok(callDate).build();
        else return Response.ok(responseCache).build();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/compare/{objectOne}/{objectTwo}")
    public Response compareObject(@PathParam("objectOne") Long objectOne,
                                  @PathParam("objectTwo") Long objectTwo,
                                  @Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();

        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        return Response.ok(compareObject(objectOne, objectTwo)).build();
    }

    /**
     * Rebuilds the fingerprints when the cached data is older than the caller's time, then always
     * recomputes and stores the summary.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/update")
    public Response updateScreensDuplicates(@QueryParam("time") Long time,
                                            @Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();

        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        // time is the freshness threshold compared with callDate, so it is required.
        if (time == null) return Response.status(Response.Status.BAD_REQUEST).build();

        // Example: with cached callDate 1000, time 1200 triggers a rebuild; time 900 reuses the
        // fingerprints, but the summary below is still recomputed from them.
        Long callDate = getCallDateFromCache();
        if (callDate == null || callDate < time)
            generateCache(time);

        return Response.ok(getFromCache()).build();
    }


    /**
     * Returns an empty body before the first update, the stored summary when it has entries, and
     * otherwise a summary recomputed and stored from the fingerprints.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/get")
    public Response getAllDuplicates(@QueryParam("time") Long time,
                                     @Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();

        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        if (getCallDateFromCache() == null)
            return Response.ok().build();
        else if (getResponseFromCache() != null && !getResponseFromCache().isEmpty())
            return Response.ok(getResponseFromCache()).build();
        else
            return Response.ok(getFromCache()).build();
    }

    /**
     * Detail view for one scheme: a suggested reusable field configuration, plus its clones and
     * similars, computed from the cached fingerprints.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/getOne")
    public Response getObjectOnlyOneDuplicates(@QueryParam("id") Long id,
                                               @QueryParam("time") Long time,
                                               @Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();

        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        // Without a completed update the fingerprints are absent, so an empty response is returned
        // instead of a detail map.
        if (getCallDateFromCache() == null || id == null)
            return Response.ok().build();

        return Response.ok(getFromCache(id)).build();
    }

    /**
     * Builds a table of issue types whose field configuration differs between the two schemes,
     * including issue types mapped in only one of them. Each differing issue type adds one row per
     * side that maps it. A scheme-one row reads issue type, its configuration, check, error; a
     * scheme-two row reads issue type, its configuration, error, check. Example: if issue type
     * 10001 maps to configuration 5 in scheme one and 7 in scheme two, both rows appear.
     */
    private Object compareObject(Long objectOne,
                                 Long objectTwo) {
        Map<String, Object> response = new HashMap<>();

        List<String> tableHeaderList = new ArrayList<>();

        FieldLayoutScheme schemeOne = fieldLayoutManager.getMutableFieldLayoutScheme(objectOne);
        FieldLayoutScheme schemeTwo = fieldLayoutManager.getMutableFieldLayoutScheme(objectTwo);

        tableHeaderList.add("Issue Type");
        tableHeaderList.add("Field Configuration");
        tableHeaderList.add(schemeOne.getName());
        tableHeaderList.add(schemeTwo.getName());
        response.put("tableHeaders", tableHeaderList);

        ArrayList<ArrayList<String>> rowsArrays = new ArrayList<>();
        Map<String, String> schemeMapOne = new HashMap<>();
        Map<String, String> schemeMapTwo = new HashMap<>();

        // A null field layout ID means the default field configuration, so it is replaced by the
        // default layout's ID and both schemes express the default the same way before comparison.
        for (FieldLayoutSchemeEntity fieldLayoutSchemeEntity : schemeOne.getEntities()) {
            schemeMapOne.put(fieldLayoutSchemeEntity.getIssueTypeId(), fieldLayoutSchemeEntity.getFieldLayoutId() == null ?
                            fieldLayoutManager.getEditableDefaultFieldLayout().getId().toString() :
                            fieldLayoutSchemeEntity.getFieldLayoutId().toString()
            );
        }

        for (FieldLayoutSchemeEntity fieldLayoutSchemeEntity : schemeTwo.getEntities()) {
            schemeMapTwo.put(fieldLayoutSchemeEntity.getIssueTypeId(), fieldLayoutSchemeEntity.getFieldLayoutId() == null ?
                            fieldLayoutManager.getEditableDefaultFieldLayout().getId().toString() :
                            fieldLayoutSchemeEntity.getFieldLayoutId().toString()
            );
        }

        // value is never null here, so the third cell is always check; the enclosing condition
        // already proved inequality, so the fourth is always error.
        for (Map.Entry<String, String> entry : schemeMapOne.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (!value.equals(schemeMapTwo.get(key))) {
                ArrayList rowsArray = new ArrayList<>();

                // An issue type or field configuration ID with no matching object is shown as
                // placeholder text instead of a name.
                rowsArray.add(
                        issueTypeManager.getIssueType(key) == null ? "Issue type 'ID: " + key + "' does not exist" :
                                issueTypeManager.getIssueType(key).getName()
                );

                rowsArray.add(
                        fieldLayoutManager.getEditableFieldLayout(Long.parseLong(value)) == null ?
                                "Field Configuration 'ID: " + value + "' does not exist" :
                                fieldLayoutManager.getEditableFieldLayout(Long.parseLong(value)).getName()
                );

                rowsArray.add(
                        schemeMapOne.get(key) == null ? "error" : "check"
                );
                rowsArray.add(
                        value.equals(schemeMapTwo.get(key)) ? "check" : "error"
                );

                rowsArrays.add(rowsArray);
            }
        }

        // Mirror pass over scheme two; its status cells are swapped so each row still reads scheme
        // one first, then scheme two.
        for (Map.Entry<String, String> entry : schemeMapTwo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (!value.equals(schemeMapOne.get(key))) {
                ArrayList rowsArray = new ArrayList<>();

                rowsArray.add(
                        issueTypeManager.getIssueType(key) == null ? "Issue type 'ID: " + key + "' does not exist" :
                                issueTypeManager.getIssueType(key).getName()
                );

                rowsArray.add(
                        fieldLayoutManager.getEditableFieldLayout(Long.parseLong(value)) == null ?
                                "Field Configuration 'ID: " + value + "' does not exist" :
                                fieldLayoutManager.getEditableFieldLayout(Long.parseLong(value)).getName()
                );

                rowsArray.add(
                        value.equals(schemeMapOne.get(key)) ? "check" : "error"
                );
                rowsArray.add(
                        schemeMapTwo.get(key) == null ? "error" : "check"
                );

                rowsArrays.add(rowsArray);
            }
        }

        response.put("tableRows", rowsArrays);

        return response;
    }

    /**
     * Builds the detail view for one scheme ID from the cached fingerprints. It expects the ID to
     * be among the schemes captured by the last generateCache run.
     */
    private Map<String, Object> getFromCache(long checkedConfigurationId) {
        Map<String, Object> response = new HashMap<>();

        Map<Long, String> sortedFCSissueTypes;
        Map<Long, String> sortedFCSfieldConfigurations;
        Map<Long, String> realFCSissueTypes;
        Map<Long, String> realFCSfieldConfigurations;
        Map<Long, Map<Long, Integer>> fcsCounter;
        Map<Long, Long> fcsDefault;

        lock.readLock().lock();
        try {
            sortedFCSissueTypes = (Map<Long, String>) cache.get("sortedFCSissueTypes");
            sortedFCSfieldConfigurations = (Map<Long, String>) cache.get("sortedFCSfieldConfigurations");
            realFCSissueTypes = (Map<Long, String>) cache.get("realFCSissueTypes");
            realFCSfieldConfigurations = (Map<Long, String>) cache.get("realFCSfieldConfigurations");
            fcsCounter = (Map<Long, Map<Long, Integer>>) cache.get("fcsCounter");
            fcsDefault = (Map<Long, Long>) cache.get("fcsDefault");
        } finally {
            lock.readLock().unlock();
        }

        long key = checkedConfigurationId;
        String value = realFCSissueTypes.get(checkedConfigurationId);

        ArrayList<Object> similarList = new ArrayList<>();
        ArrayList<Object> clonesList = new ArrayList<>();


        // defaultConfiguration is the configuration mapped to the unset issue type, or 0 when
        // there is none; a configuration used by two or more issue types that differs from it is
        // offered as the suggestion.
        long defaultConfiguration = fcsDefault.get(key);
        int bestCount = 1;

        // bestCount stays 1, so the first qualifying configuration in the counter's iteration
        // order wins and the loop stops; ID 0 stands for the default field configuration, hence
        // the separate name lookup.
        for (Map.Entry<Long, Integer> configuration : fcsCounter.get(key).entrySet()) {
            if (configuration.getValue() > bestCount && configuration.getKey() != defaultConfiguration) {
                response.put("suggestion", true);
                response.put("suggestionId", configuration.getKey());
                response.put("suggestionName", configuration.getKey() == 0L ?
                        fieldLayoutManager.getEditableDefaultFieldLayout().getName() :
                        fieldLayoutManager.getEditableFieldLayout(configuration.getKey()).getName());
                break;
            }
        }

        // Each other scheme is classified once. A clone has the same issue type sequence and the
        // same configuration sequence. A similar has a different issue type sequence but the same
        // set of issue types or the same set of configurations. Same issue types with different
        // configurations count as neither.
        for (Map.Entry<Long, String> entrySec : realFCSissueTypes.entrySet()) {
            long keySec = entrySec.getKey();
            String valueSec = entrySec.getValue();

            boolean hasDuplicates = false;
            boolean hasSimilars = false;

            if (key == keySec) continue;

            // Example: A with sequences 010001 and 03 and B with 010002 and 03 differ in issue
            // types, but both have the configuration set [0, 3], so B is listed as similar to A.
            if (value.equals(valueSec) && realFCSfieldConfigurations.get(key).equals(realFCSfieldConfigurations.get(keySec)))
                hasDuplicates = true;
            else if (!value.equals(valueSec) && (
                    (sortedFCSissueTypes.get(key).equals(sortedFCSissueTypes.get(keySec))) || (sortedFCSfieldConfigurations.get(key).equals(sortedFCSfieldConfigurations.get(keySec)))))
                hasSimilars = true;

            if (hasDuplicates || hasSimilars) {
                Map<String, Object> configData = new HashMap<>();

                configData.put("name", fieldLayoutManager.getFieldConfigurationScheme(keySec).getName());
                configData.put("id", keySec);

                if (hasDuplicates)
                    clonesList.add(configData);
                else
                    similarList.add(configData);
            }
        }

        // clones and similars are only added when non-empty, so clients must treat a missing key
        // as an empty list.
        if (!clonesList.isEmpty())
            response.put("clones", clonesList);
        if (!similarList.isEmpty())
            response.put("similars", similarList);

        response.put("id", checkedConfigurationId);
        response.put("name", fieldLayoutManager.getFieldConfigurationScheme(checkedConfigurationId).getName());

        return response;
    }

    /**
     * Scans every cached scheme against every other one and lists those that have a clone, a
     * similar or a suggestion, with a flag for each. The result is stored as responseCache, which
     * getAllDuplicates returns on later calls. The pairwise scan makes cost grow with the square
     * of the scheme count.
     */
    private Map<String, Object> getFromCache() {
        Map<String, Object> response = new HashMap<>();

        ArrayList<Object> itssResponseArray = new ArrayList<>();

        Map<Long, String> sortedFCSissueTypes;
        Map<Long, String> sortedFCSfieldConfigurations;
        Map<Long, String> realFCSissueTypes;
        Map<Long, String> realFCSfieldConfigurations;
        Map<Long, Map<Long, Integer>> fcsCounter;
        Map<Long, Long> fcsDefault;

        lock.readLock().lock();
        try {
            sortedFCSissueTypes = (Map<Long, String>) cache.get("sortedFCSissueTypes");
            sortedFCSfieldConfigurations = (Map<Long, String>) cache.get("sortedFCSfieldConfigurations");
            realFCSissueTypes = (Map<Long, String>) cache.get("realFCSissueTypes");
            realFCSfieldConfigurations = (Map<Long, String>) cache.get("realFCSfieldConfigurations");
            fcsCounter = (Map<Long, Map<Long, Integer>>) cache.get("fcsCounter");
            fcsDefault = (Map<Long, Long>) cache.get("fcsDefault");
        } finally {
            lock.readLock().unlock();
        }

        // realFCSissueTypes is null when no fingerprints are cached, and then an empty objects
        // list is produced and stored.
        if (realFCSissueTypes != null) {
            for (Map.Entry<Long, String> entry : realFCSissueTypes.entrySet()) {
                Map<String, Object> itssResponse = new HashMap<>();

                long key = entry.getKey();
                String value = entry.getValue();

                boolean hasDuplicates = false;
                boolean hasSimilars = false;
                boolean hasRecommendations = false;

                // Same suggestion rule as the single-scheme view, but only the flag is kept; the
                // Long key is unboxed, so != compares values.
                long defaultScreenSchemes = fcsDefault.get(key);
                int bestScreenCount = 1;

                for (Map.Entry<Long, Integer> screenSchemesInITSS : fcsCounter.get(key).entrySet()) {
                    if (screenSchemesInITSS.getValue() > bestScreenCount && screenSchemesInITSS.getKey() != defaultScreenSchemes) {
                        hasRecommendations = true;
                    }
                }
                for (Map.Entry<Long, String> entrySec : realFCSissueTypes.entrySet()) {
                    long keySec = entrySec.getKey();
                    String valueSec = entrySec.getValue();

                    if (key == keySec) continue;

                    // continue bypasses the early-exit check below, so the loop stops on the first
                    // non-clone pair reached after both flags are set.
                    if (value.equals(valueSec) && realFCSfieldConfigurations.get(key).equals(realFCSfieldConfigurations.get(keySec)))
                    {
                        hasDuplicates = true;
                        continue;
                    }
                    else if (!value.equals(valueSec) && (
                            (sortedFCSissueTypes.get(key).equals(sortedFCSissueTypes.get(keySec))) || (sortedFCSfieldConfigurations.get(key).equals(sortedFCSfieldConfigurations.get(keySec)))))
                        hasSimilars = true;

                    if (hasDuplicates && hasSimilars) break;
                }

                // Schemes with nothing to report are left out of the list.
                if (!hasDuplicates && !hasSimilars && !hasRecommendations) continue;

                itssResponse.put("id", key);
                itssResponse.put("duplicate", hasDuplicates);
                itssResponse.put("similar", hasSimilars);
                itssResponse.put("suggestion", hasRecommendations);
                itssResponse.put("name", fieldLayoutManager.getMutableFieldLayoutScheme(key).getName());

                itssResponseArray.add(itssResponse);
            }
        }

        response.put("objects", itssResponseArray);

        // The summary is written after the read lock was released, so it reflects the fingerprints
        // read at the start even if a rebuild ran meanwhile.
        lock.writeLock().lock();
        try {
            cache.put("responseCache", response);
        } finally {
            lock.writeLock().unlock();
        }

        return response;
    }


    /**
     * Fingerprints every field configuration scheme into six maps keyed by scheme ID, then
     * publishes them together with callDate. The maps are fully built before the write lock is
     * taken, so readers in this JVM never see a partial set.
     */
    private void generateCache(long callDate) {
        Map<Long, String> sortedFCSissueTypes = new HashMap<>();
        Map<Long, String> sortedFCSfieldConfigurations = new HashMap<>();
        Map<Long, String> realFCSissueTypes = new HashMap<>();
        Map<Long, String> realFCSfieldConfigurations = new HashMap<>();
        Map<Long, Map<Long, Integer>> fcsCounter = new HashMap<>();
        Map<Long, Long> fcsDefault = new HashMap<>();

        List<FieldLayoutScheme> fieldLayoutSchemes = fieldLayoutManager.getFieldLayoutSchemes();

        fieldLayoutSchemes.size();

        // Example: entities (no issue type, no layout) and (10001, 3) give issue type sequence
        // 010001, configuration sequence 03, sorted sets [0, 10001] and [0, 3], counter {0=1, 3=1}
        // and default 0. The sequences follow the order getEntities returns; the sorted sets do
        // not.
        for (FieldLayoutScheme fieldLayoutScheme : fieldLayoutSchemes) {
            long fcsId = fieldLayoutScheme.getId();

            SortedSet sortedFCSissueTypesWod = new TreeSet();
            SortedSet sortedFCSfieldConfigurationsWod = new TreeSet();
            StringBuilder realFCSissueTypesArray = new StringBuilder();
            StringBuilder realFCSfieldConfigurationsArray = new StringBuilder();
            Map<Long, Integer> fcsCounterSSmap = new HashMap<>();
            // Stays 0 when no entity has an unset issue type.
            long fieldConfigurationsDefault = 0L;

            for (FieldLayoutSchemeEntity fieldLayoutSchemeEntity : fieldLayoutScheme.getEntities()) {
                String issueTypeId = fieldLayoutSchemeEntity.getIssueTypeId();

                // An unset issue type is the scheme's default entry; recording it as 0 lets it sit
                // in the sets and mark the default below.
                if (issueTypeId == null) issueTypeId = "0";

                Long fieldConfigurationsId = fieldLayoutSchemeEntity.getFieldLayoutId();

                // An unset field layout means the default field configuration; it is recorded as
                // 0, which the suggestion name lookup maps back to the default layout.
                if (fieldConfigurationsId == null) fieldConfigurationsId = 0L;

                // The issue type set sorts IDs as strings and the configuration set sorts Longs
                // numerically; repeated IDs collapse to one entry.
                sortedFCSissueTypesWod.add(issueTypeId);
                sortedFCSfieldConfigurationsWod.add(fieldConfigurationsId);

                // Counts how many issue types use each configuration; the suggestion rules look
                // for counts above 1.
                if (fcsCounterSSmap.get(fieldConfigurationsId) == null) fcsCounterSSmap.put(fieldConfigurationsId, 1);
                else
                    fcsCounterSSmap.put(fieldConfigurationsId, fcsCounterSSmap.get(fieldConfigurationsId) + 1);

                if (issueTypeId.equals("0")) fieldConfigurationsDefault = fieldConfigurationsId;

                // IDs are appended with no separator; these strings are only compared for equality
                // when detecting clones.
                realFCSissueTypesArray.append(issueTypeId);
                realFCSfieldConfigurationsArray.append(fieldConfigurationsId);
            }

            sortedFCSissueTypes.put(fcsId, sortedFCSissueTypesWod.toString());
            sortedFCSfieldConfigurations.put(fcsId, sortedFCSfieldConfigurationsWod.toString());
            realFCSissueTypes.put(fcsId, realFCSissueTypesArray.toString());
            realFCSfieldConfigurations.put(fcsId, realFCSfieldConfigurationsArray.toString());
            fcsDefault.put(fcsId, fieldConfigurationsDefault);
            fcsCounter.put(fcsId, fcsCounterSSmap);
        }

        lock.writeLock().lock();
        try {
            cache.put("sortedFCSissueTypes", sortedFCSissueTypes);
            cache.put("sortedFCSfieldConfigurations", sortedFCSfieldConfigurations);
            cache.put("realFCSissueTypes", realFCSissueTypes);
            cache.put("realFCSfieldConfigurations", realFCSfieldConfigurations);
            cache.put("fcsDefault", fcsDefault);
            cache.put("fcsCounter", fcsCounter);
            // The update endpoint compares callDate with the caller's time to decide whether a
            // rebuild is needed.
            cache.put("callDate", callDate);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns null while no fingerprints are cached; the endpoints treat that null as no data yet.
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
     * Returns the summary stored by getFromCache(), or null if none is cached.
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
