/*
 * Serves admin-only REST endpoints that find screen schemes whose operation-to-screen mappings
 * match or overlap. generateCache reads every scheme once and stores four per-scheme maps, plus
 * the request time, in a cluster cache. getFromCache then compares each pair of schemes using
 * those maps, and its result is cached again under "responseCache" for later reads. The update
 * endpoint has to run first: /get and /getOne return an empty body while no callDate is cached.
 * compareObject works from the live schemes rather than the cache, and a static read-write lock
 * wraps every group of cache reads and writes.
 */
package com.telberia.jira.plugins.extender.duplicates;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeManager;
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

/**
 * Every endpoint first checks Jira administrator rights and then the licence through ToolsHelper,
 * and returns that helper's error response when either check fails.
 */
@Path("/screenSchemes/duplicates")
public class ScreenSchemesDuplicates {
    private static final Logger log = Logger.getLogger(ScreenSchemesDuplicates.class);

    private final FieldScreenSchemeManager fieldScreenSchemeManager;
    private final FieldScreenManager fieldScreenManager;
    private final ToolsHelper toolsHelper;
    /**
     * Holds the keys "sortedSSscreen", "realSSscreen", "ssCounter", "ssDefault", "callDate" and
     * "responseCache", each mapped to one whole map or value instead of one entry per scheme.
     */
    private final Cache<String, Object> cache;
    /**
     * Static, so one lock is shared by all instances in this JVM. Readers take several keys under
     * one read lock so that they do not see a half-finished generateCache write.
     */
    private static ReadWriteLock lock = new ReentrantReadWriteLock();

    public ScreenSchemesDuplicates(
            @JiraImport FieldScreenSchemeManager fieldScreenSchemeManager,
            @JiraImport FieldScreenManager fieldScreenManager,
            @JiraImport CacheManager cacheManager,
            ToolsHelper toolsHelper) {

        this.fieldScreenSchemeManager = fieldScreenSchemeManager;
        this.fieldScreenManager = fieldScreenManager;
        this.toolsHelper = toolsHelper;
        // No loader is given, so a missing or expired key reads as null; callers treat a null
        // callDate as "never generated". Entries expire a number of hours after writing, and that
        // number comes from ToolsHelper.
        this.cache = cacheManager.getCache(
                "com.telberia.jira.plugins.extender.duplicates.ssd",
                (CacheLoader) null,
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
     * Returns one raw cached value chosen by the path segment. Any type that is not one of the
     * five known names returns the cached response map instead, which may be null.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/test/{type}")
    public Response debug(@PathParam("type") String type,
                          @Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator())
            return toolsHelper.permissionViolation();

        if (!toolsHelper.isLicenseIsValid())
            return toolsHelper.licenseIsInvalid();


        Map<Long, String> sortedSSscreen;
        Map<Long, String> realSSscreen;
        Map<Long, Map<Long, Integer>> ssCounter;
        Map<Long, Long> ssDefault;
        Long callDate;
        Map<String, Object> responseCache;

        lock.readLock().lock();
        try {
            sortedSSscreen = (Map<Long, String>) cache.get("sortedSSscreen");
            realSSscreen = (Map<Long, String>) cache.get("realSSscreen");
            ssCounter = (Map<Long, Map<Long, Integer>>) cache.get("ssCounter");
            ssDefault = (Map<Long, Long>) cache.get("ssDefault");
            callDate = (Long) cache.get("callDate");
            responseCache = (Map<String, Object>) cache.get("responseCache");

        } finally {
            lock.readLock().unlock();
        }

        if (type.equals("sortedSSscreen"))
            return Response.ok(sortedSSscreen).build();
        if (type.equals("realSSscreen"))
            return Response.ok(realSSscreen).build();
        if (type.equals("ssCounter"))
            return Response.ok(ssCounter).build();
        if (type.equals("ssDefault"))
            return Response.ok(ssDefault).build();
        if (type.equals("callDate"))
            return Response.ok(callDate).build();

        return Response.ok(responseCache).build();
    }


    /**
     * Returns a table of the operations whose screen differs between the two schemes, as built by
     * the private compareObject.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/compare/{objectOne}/{objectTwo}")
    public Response compareObject(
            @PathParam("objectOne") Long objectOne,
            @PathParam("objectTwo") Long objectTwo,
            @Context HttpServletRequest request
    ) {
        if (!toolsHelper.isJiraAdministrator())
            return toolsHelper.permissionViolation();

        if (!toolsHelper.isLicenseIsValid())
            return toolsHelper.licenseIsInvalid();

        return Response.ok(compareObject(objectOne, objectTwo)).build();
    }

    /**
     * The time parameter acts as a version stamp. With a cached callDate of 1000, time=2000
     * rebuilds the maps, while time=500 reuses them. In either case the pairwise result is
     * recomputed and cached again.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/update")
    public Response updateDuplicates(
            @QueryParam("time") Long time,
            @Context HttpServletRequest request
    ) {
        if (!toolsHelper.isJiraAdministrator())
            return toolsHelper.permissionViolation();

        if (!toolsHelper.isLicenseIsValid())
            return toolsHelper.licenseIsInvalid();

        if (time == null)
            return Response.status(Response.Status.BAD_REQUEST).build();

        Long callDate = getCallDateFromCache();

        if (callDate == null || callDate < time)
            generateCache(time);

        return Response.ok(getFromCache()).build();
    }


    /**
     * A null callDate means the maps were never built or have expired, so the reply has no body.
     * Otherwise the cached response is served, and it is recomputed only when missing or empty.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/get")
    public Response getAllDuplicates(
            @QueryParam("time") Long time,
            @Context HttpServletRequest request
    ) {
        if (!toolsHelper.isJiraAdministrator())
            return toolsHelper.permissionViolation();

        if (!toolsHelper.isLicenseIsValid())
            return toolsHelper.licenseIsInvalid();

        if (getCallDateFromCache() == null)
            return Response.ok().build();

        if (getResponseFromCache() == null || getResponseFromCache().isEmpty())
            return Response.ok(getFromCache()).build();
        else
            return Response.ok(getResponseFromCache()).build();
    }

    /**
     * Gives the detailed clone, similar and suggestion view for one scheme. This runs only after a
     * callDate confirms the maps exist, because getFromCache(long) reads them without null checks.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/getOne")
    public Response getObjectOnlyOneDuplicates(
            @QueryParam("id") Long id,
            @QueryParam("time") Long time,
            @Context HttpServletRequest request
    ) {
        if (!toolsHelper.isJiraAdministrator())
            return toolsHelper.permissionViolation();

        if (!toolsHelper.isLicenseIsValid())
            return toolsHelper.licenseIsInvalid();

        if (getCallDateFromCache() == null || id == null)
            return Response.ok().build();

        return Response.ok(getFromCache(id)).build();
    }

    /**
     * Maps each scheme's operation name to its screen id as a string; a later item for the same
     * operation replaces an earlier one. An operation whose screen differs, or which one scheme
     * lacks, gives a row from each side where it appears. For example, if scheme one maps edit to
     * 10 and scheme two maps edit to 20, there are two rows: screen 10 with check/error, then
     * screen 20 with error/check.
     */
    private Object compareObject(Long objectOne, Long objectTwo) {
        Map<String, Object> response = new HashMap<>();
        List<String> tableHeaderList = new ArrayList<>();

        FieldScreenScheme schemeOne = fieldScreenSchemeManager.getFieldScreenScheme(objectOne);
        FieldScreenScheme schemeTwo = fieldScreenSchemeManager.getFieldScreenScheme(objectTwo);

        tableHeaderList.add("Operation");
        tableHeaderList.add("Screen");
        tableHeaderList.add(schemeOne.getName());
        tableHeaderList.add(schemeTwo.getName());

        response.put("tableHeaders", tableHeaderList);

        ArrayList<ArrayList<String>> rowsArrays = new ArrayList<>();

        Map<String, String> schemeMapOne = new HashMap<>();
        Map<String, String> schemeMapTwo = new HashMap<>();

        for (FieldScreenSchemeItem fieldScreenSchemeItem : schemeOne.getFieldScreenSchemeItems()) {
            schemeMapOne.put(fieldScreenSchemeItem.getIssueOperationName(), fieldScreenSchemeItem.getFieldScreenId().toString());
        }

        for (FieldScreenSchemeItem fieldScreenSchemeItem : schemeTwo.getFieldScreenSchemeItems()) {
            schemeMapTwo.put(fieldScreenSchemeItem.getIssueOperationName(), fieldScreenSchemeItem.getFieldScreenId().toString());
        }

        for (Map.Entry<String, String> entry : schemeMapOne.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // A key missing from the second map gives null there, so equals is false and the row
            // is still added.
            if (!value.equals(schemeMapTwo.get(key))) {
                ArrayList<String> rowsArray = new ArrayList<>();
                // The operation name is used as an i18n key and shown in its translated form.
                rowsArray.add(toolsHelper.getI18nHelper().getText(key));

                // The screen id may point to a screen that no longer exists, so the lookup can
                // return null; a text placeholder is shown in that case.
                rowsArray.add(fieldScreenManager.getFieldScreen(Long.parseLong(value)) == null? "Screen 'ID: " + value + "' does not exist" : fieldScreenManager.getFieldScreen(Long.parseLong(value)).getName());

                // Inside this branch the key comes from schemeMapOne and the value differs from
                // schemeMapTwo, so this column always reads "check" and the next always reads
                // "error".
                rowsArray.add(schemeMapOne.get(key) == null? "error" : "check");
                rowsArray.add(value.equals(schemeMapTwo.get(key))? "check" : "error");

                rowsArrays.add(rowsArray);

            }
        }
        for (Map.Entry<String, String> entry : schemeMapTwo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!value.equals(schemeMapOne.get(key))) {
                ArrayList<String> rowsArray = new ArrayList<>();
                rowsArray.add(toolsHelper.getI18nHelper().getText(key));
                rowsArray.add(fieldScreenManager.getFieldScreen(Long.parseLong(value)) == null? "Screen 'ID: " + value + "' does not exist" : fieldScreenManager.getFieldScreen(Long.parseLong(value)).getName());
                // This mirrors the first loop with the columns swapped, so these rows read "error"
                // for scheme one and "check" for scheme two.
                rowsArray.add(value.equals(schemeMapOne.get(key))? "check" : "error");
                rowsArray.add(schemeMapTwo.get(key) == null? "error" : "check");
                rowsArrays.add(rowsArray);
            }
        }

        response.put("tableRows", rowsArrays);
        return response;
    }


    /**
     * Gives one scheme's id and name, the other schemes that are exact clones or similar, and an
     * optional suggestion. A scheme with no cached entry, for example one created after the last
     * generateCache, returns only its id and name.
     */
    private Map<String, Object> getFromCache(long checkedConfigurationId) {

        Map<String, Object> response = new HashMap<>();
        Map<Long, String> sortedSSscreen;
        Map<Long, String> realSSscreen;
        Map<Long, Map<Long, Integer>> ssCounter;
        Map<Long, Long> ssDefault;

        lock.readLock().lock();
        try {
            sortedSSscreen = (Map<Long, String>) cache.get("sortedSSscreen");
            realSSscreen = (Map<Long, String>) cache.get("realSSscreen");
            ssCounter = (Map<Long, Map<Long, Integer>>) cache.get("ssCounter");
            ssDefault = (Map<Long, Long>) cache.get("ssDefault");

        } finally {
            lock.readLock().unlock();
        }

        long key = checkedConfigurationId;
        String value = realSSscreen.get(checkedConfigurationId);
        if (value == null) {
            response.put("id", checkedConfigurationId);
            response.put("name", fieldScreenSchemeManager.getFieldScreenScheme(checkedConfigurationId).getName());
            return response;
        }
        ArrayList<Object> similarList = new ArrayList<>();
        ArrayList<Object> clonesList = new ArrayList<>();

        // A count above 1 means one screen is used by several operations in this scheme. The first
        // such screen in HashMap iteration order becomes the suggestion, and the loop stops there.
        int bestScreenCount = 1;
        for (Map.Entry<Long, Integer> screenInSS : ssCounter.get(key).entrySet()) {
            if (screenInSS.getValue() > bestScreenCount) {
                response.put("suggestion", true);
                response.put("suggestionId", screenInSS.getKey());
                response.put("suggestionName", ComponentAccessor.getFieldScreenManager().getFieldScreen(screenInSS.getKey()).getName());
                break;
            }
        }

        // A clone has the same ordered operation-screen string. A similar scheme has a different
        // string but the same sorted set of screen ids. Each other scheme goes into at most one of
        // the two lists.
        for (Map.Entry<Long, String> entrySec : realSSscreen.entrySet()) {

            long keySec = entrySec.getKey();
            String valueSec = entrySec.getValue();
            boolean hasDuplicates = false;
            boolean hasSimilars = false;

            if (key != keySec) {
                if (value.equals(valueSec)) {
                    hasDuplicates = true;

                } else if (sortedSSscreen.get(key).equals(sortedSSscreen.get(keySec))) {
                    hasSimilars = true;
                }

                if (hasDuplicates || hasSimilars) {
                    Map<String, Object> configData = new HashMap<>();
                    configData.put("name", fieldScreenSchemeManager.getFieldScreenScheme(keySec).getName());
                    configData.put("id", keySec);
                    if (hasDuplicates)
                        clonesList.add(configData);
                    else
                        similarList.add(configData);
                }
            }
        }
        // Empty lists are left out of the response, not sent as empty arrays.
        if (!clonesList.isEmpty()) {
            response.put("clones", clonesList);
        }
        if (!similarList.isEmpty()) {
            response.put("similars", similarList);
        }

        response.put("id", checkedConfigurationId);
        response.put("name", fieldScreenSchemeManager.getFieldScreenScheme(checkedConfigurationId).getName());

        return response;
    }

    /**
     * Checks each cached scheme against all the others and lists only the schemes that have at
     * least one flag set. The loops are quadratic in the number of schemes, and every call
     * overwrites "responseCache" with the new result.
     */
    private Map<String, Object> getFromCache() {

        Map<String, Object> response = new HashMap<>();
        Map<Long, String> sortedSSscreen;
        Map<Long, String> realSSscreen;
        Map<Long, Map<Long, Integer>> ssCounter;
        Map<Long, Long> ssDefault;

        lock.readLock().lock();
        try {
            sortedSSscreen = (Map<Long, String>) cache.get("sortedSSscreen");
            realSSscreen = (Map<Long, String>) cache.get("realSSscreen");
            ssCounter = (Map<Long, Map<Long, Integer>>) cache.get("ssCounter");
            ssDefault = (Map<Long, Long>) cache.get("ssDefault");
        } finally {
            lock.readLock().unlock();
        }

        ArrayList<Object> screenSchemesResponseArray = new ArrayList<>();

        if (realSSscreen != null) {
            for (Map.Entry<Long, String> entry : realSSscreen.entrySet()) {

                Map<String, Object> screenSchemesResponse = new HashMap<>();
                long key = entry.getKey();
                String value = entry.getValue();

                boolean hasDuplicates = false;
                boolean hasSimilars = false;
                boolean hasRecommendations = false;

                long defaultValue = ssDefault.get(key);

                // This flag is set when some screen appears for more than one operation in the
                // scheme; it matches the suggestion test in getFromCache(long).
                int bestScreenCount = 1;
                for (Map.Entry<Long, Integer> screenInSS : ssCounter.get(key).entrySet()) {
                    if (screenInSS.getValue() > bestScreenCount) {
                        hasRecommendations = true;
                    }
                }

                for (Map.Entry<Long, String> entrySec : realSSscreen.entrySet()) {

                    long keySec = entrySec.getKey();
                    String valueSec = entrySec.getValue();

                    // A duplicate entry jumps straight to the next scheme. Once both flags are
                    // true nothing more can change, so the inner loop breaks early.
                    if (key != keySec) {
                        if (value.equals(valueSec)) {
                            hasDuplicates = true;
                            continue;
                        } else if (sortedSSscreen.get(key).equals(sortedSSscreen.get(keySec))) {
                            hasSimilars = true;
                        }
                    }

                    if (hasDuplicates && hasSimilars)
                        break;
                }

                // A scheme with no duplicate, similar or suggestion is left out of "objects".
                if (hasDuplicates || hasSimilars || hasRecommendations) {
                    screenSchemesResponse.put("id", key);
                    screenSchemesResponse.put("duplicate", hasDuplicates);
                    screenSchemesResponse.put("similar", hasSimilars);
                    screenSchemesResponse.put("suggestion", hasRecommendations);
                    screenSchemesResponse.put("name", fieldScreenSchemeManager.getFieldScreenScheme(key).getName());
                    screenSchemesResponseArray.add(screenSchemesResponse);
                }
            }
        }

        // Written under the write lock. Readers that compare a fresh callDate with this response
        // can still see an older response until the next recomputation.
        response.put("objects", screenSchemesResponseArray);

        lock.writeLock().lock();
        try {
            cache.put("responseCache", response);
        } finally {
            lock.writeLock().unlock();
        }

        return response;
    }

    /**
     * Builds four maps keyed by scheme id. Take items (default, 10), (create, 20), (edit, 10).
     * sortedSSscreen gets "[10, 20]", the TreeSet's string. realSSscreen gets the operation names
     * and screen ids joined in item order, counter gets {10=2, 20=1}, and default gets 10.
     */
    private void generateCache(long callDate) {
        Map<Long, String> sortedSSscreen = new HashMap<>();
        Map<Long, String> realSSscreen = new HashMap<>();
        Map<Long, Map<Long, Integer>> ssCounter = new HashMap<>();
        Map<Long, Long> ssDefault = new HashMap<>();

        for (FieldScreenScheme fieldScreenScheme : fieldScreenSchemeManager.getFieldScreenSchemes()) {
            long fiedScreenSchemesId = fieldScreenScheme.getId();
            // The TreeSet removes repeated ids and sorts them, so two schemes that use the same
            // screens for different operations give equal strings.
            SortedSet screensInSSwod = new TreeSet();
            Map<Long, Integer> screenCounterSSmap = new HashMap<>();
            StringBuilder screensInSSwd = new StringBuilder();
            long screenId;
            String operationName;
            long screenDefault = 0;

            for (FieldScreenSchemeItem fieldScreenSchemeItem : fieldScreenScheme.getFieldScreenSchemeItems()) {
                screenId = fieldScreenSchemeItem.getFieldScreenId();
                operationName = fieldScreenSchemeItem.getIssueOperationName();

                screensInSSwod.add(screenId);
                if (screenCounterSSmap.get(screenId) == null)
                    screenCounterSSmap.put(screenId, 1);
                else
                    screenCounterSSmap.put(screenId, screenCounterSSmap.get(screenId) + 1);
                // The default operation is matched by its key, ignoring case. If no item matches,
                // 0 is stored; if several match, the last one wins.
                if (operationName.toLowerCase().equalsIgnoreCase("admin.common.words.default"))
                    screenDefault = screenId;
                // No separator is added between items, so this string is only compared whole for
                // equality and is never parsed.
                screensInSSwd.append(operationName + "-" + screenId);

            }
            sortedSSscreen.put(fiedScreenSchemesId, screensInSSwod.toString());
            realSSscreen.put(fiedScreenSchemesId, screensInSSwd.toString());
            ssCounter.put(fiedScreenSchemesId, screenCounterSSmap);

            ssDefault.put(fiedScreenSchemesId, screenDefault);

        }
        // All four maps and callDate are written together under one write lock. callDate goes
        // last, and it is the value that /get and /getOne check to decide that the data exists.
        lock.writeLock().lock();
        try {
            cache.put("sortedSSscreen", sortedSSscreen);
            cache.put("ssCounter", ssCounter);
            cache.put("ssDefault", ssDefault);
            cache.put("realSSscreen", realSSscreen);
            cache.put("callDate", callDate);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns null when the cache has never been filled or the entry has expired.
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
     * Returns the map last stored by getFromCache(), or null when the cache has none.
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
