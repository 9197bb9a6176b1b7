/*
 * Serves Jira administrators a report of field screens that are exact clones or near copies of
 * each other. generateCache walks every screen and builds two views of each: a signature string of
 * tab names and field ids in screen order, and a sorted set of its field ids. It stores both in a
 * shared cache together with the request time. The getFromCache methods then compare screens
 * pairwise: equal signatures mark clones, and field-set differences within a configured limit mark
 * similars. /update must run before /get or /getOne return data, because both answer with an empty
 * body while no call time is cached. A static read-write lock guards every group of cache reads
 * and writes.
 */
package com.telberia.jira.plugins.extender.duplicates;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.google.common.collect.Sets;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;

import java.util.ArrayList;
import java.util.Collections;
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

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Each endpoint first checks for a Jira administrator and then for a valid license, and returns
 * the helper's error response when either check fails.
 */
@Path("/screens/duplicates")
public class ScreensDuplicates {

    private static final Logger log = Logger.getLogger(ScreensDuplicates.class);
    private final FieldScreenManager fieldScreenManager;
    private final ToolsHelper toolsHelper;
    private final ExtenderConfiguration extenderConfiguration;
    private final FieldService fieldService;
    /**
     * Holds four keys: screensFieldsSorted and screensOriginalData (both keyed by screen id),
     * callDate (the time of the last rebuild) and responseCache (the last all-screens result).
     */
    private final Cache<String, Object> cache;
    /**
     * Static, so one lock covers every instance in this JVM; a lock field does not reach other
     * cluster nodes that share the replicated cache.
     */
    private static ReadWriteLock lock = new ReentrantReadWriteLock();

    public ScreensDuplicates(@JiraImport FieldScreenManager fieldScreenManager, @JiraImport CacheManager cacheManager,
                             ToolsHelper toolsHelper, ExtenderConfiguration extenderConfiguration,
                             FieldService fieldService) {
        this.fieldScreenManager = fieldScreenManager;
        this.toolsHelper = toolsHelper;
        this.extenderConfiguration = extenderConfiguration;
        this.fieldService = fieldService;
        // No loader is passed, so a missing or expired key reads back as null, which is why every
        // reader checks for null. Entries expire a configured number of hours after they are
        // written.
        this.cache = cacheManager.getCache(
                "com.telberia.jira.plugins.extender.duplicates.sd",
                null,
                new CacheSettingsBuilder()
                        .replicateViaCopy()
                        .replicateSynchronously()
                        .flushable()
                        .remote()
                        .expireAfterWrite(toolsHelper.getDuplicatesCacheTime(), TimeUnit.HOURS)
                        .maxEntries(10000)
                        .build());
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/test/{type}")
    @SuppressWarnings("unchecked")
    public Response debug(@PathParam("type") String type, @Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        Map<Long, SortedSet> screensFieldsSorted;
        Map<Long, String> screensOriginalData;
        Long callDate;
        Map<String, Object> responseCache;
        // All four keys are read under one read lock, so they come from a single rebuild rather
        // than from a rebuild half written.
        lock.readLock().lock();
        try {
            screensFieldsSorted = (Map<Long, SortedSet>) cache.get("screensFieldsSorted");
            screensOriginalData = (Map<Long, String>) cache.get("screensOriginalData");
            callDate = (Long) cache.get("callDate");
            responseCache = (Map<String, Object>) cache.get("responseCache");
        } finally {
            lock.readLock().unlock();
        }
        // "DIFF" returns the live similarity limit, not a cached value, and any unrecognised type
        // falls through to responseCache.
        if (type.equals("screensFieldsSorted")) {
            return Response.ok(screensFieldsSorted).build();
        } else if (type.equals("screensOriginalData")) {
                return Response.ok(screensOriginalData).build();
        } else if (type.equals("DIFF")) {
                return Response.ok(getConfiguration()).build();
        } else if (type.equals("callDate")) {
            return Response.ok(callDate).build();
        }
        return Response.ok(responseCache).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/compare/{objectOne}/{objectTwo}")
    public Response compareObject(@PathParam("objectOne") Long objectOne, @PathParam("objectTwo") Long objectTwo, @Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        // Two Long arguments resolve to the private overload, which builds the comparison tables.
        return Response.ok(compareObject(objectOne, objectTwo)).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/update")
    public Response updateScreensDuplicates(@QueryParam("time") Long time, @Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        // Without a time there is nothing to compare against callDate, so the request is rejected.
        if (time == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        Long callDate = getCallDateFromCache();
        // Rebuilds only when the client's time is newer than the cached one. For example, with
        // 1000 stored, a time of 900 keeps the old snapshot, while 1200 rebuilds it and stores
        // 1200.
        if (callDate == null || callDate <  time) {
            generateCache(time);
        }
        // Always recomputes the all-screens result, which also rewrites responseCache, so a change
        // to the limit shows up even when no rebuild happened.
        return Response.ok(getFromCache()).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/get")
    public Response getAllDuplicates(@QueryParam("time") Long time, @Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        // An empty 200 signals that no snapshot exists yet, so /update has to be called first.
        if (getCallDateFromCache() == null) {
            return Response.ok().build();
        }
        // A stored response always carries the "objects" key, so recomputation happens only when
        // responseCache has expired or was never written.
        if (getResponseFromCache() == null || getResponseFromCache().isEmpty()) {
            return Response.ok(getFromCache()).build();
        }
        return Response.ok(getResponseFromCache()).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/getOne")
    public Response getObjectOnlyOneDuplicates(@QueryParam("id") Long id, @QueryParam("time") Long time,
                                               @Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        // A cached callDate means generateCache has run; the single-screen lookup below
        // dereferences the cached maps without checking them for null.
        if (getCallDateFromCache() == null || id == null) {
            return Response.ok().build();
        }
        return Response.ok(getFromCache(id)).build();
    }

    /**
     * Builds two tables for a pair of screens. The first table has one row of check/error flags
     * and is computed from the live screen definitions. The second table lists the fields that
     * only one screen has and is computed from the cached field sets.
     */
    private Object compareObject(Long objectOne, Long objectTwo) {
        Map<String, Object> response = new HashMap<>();
        List<String> tableHeaderList = new ArrayList<>();
        tableHeaderList.add("Tabs numbers");
        tableHeaderList.add("Tabs order");
        tableHeaderList.add("Tabs names");
        tableHeaderList.add("Same fields in tabs");
        tableHeaderList.add("Same fields order in tabs");
        response.put("tableHeaders", tableHeaderList);
        FieldScreen originalFieldScreen = fieldScreenManager.getFieldScreen(objectOne);
        FieldScreen secondFieldScreen = fieldScreenManager.getFieldScreen(objectTwo);
        StringBuilder originalTabName = new StringBuilder();
        StringBuilder secondTabName = new StringBuilder();
        List<String> originalTabNameSorted = new ArrayList<>();
        List<String> secondTabNameSorted = new ArrayList<>();
        Map<Integer, String> originalTabField = new HashMap<>();
        Map<Integer, String> secondTabField = new HashMap<>();
        Map<Integer, String> originalTabFieldSorted = new HashMap<>();
        Map<Integer, String> secondTabFieldSorted = new HashMap<>();
        List<String> fields;
        int j;
        int originalTabCount = 0;
        int secondTabCount = 0;
        List<FieldScreenTab> fieldScreenTabs = originalFieldScreen.getTabs();
        int sizeFST = fieldScreenTabs.size();
        // For each tab, the tab name is appended to an ordered concatenation and to a list that is
        // sorted later. The tab's field ids are recorded by tab index both in screen order and
        // sorted.
        for (int i = 0; i < sizeFST; i++) {
            String tabName = fieldScreenTabs.get(i).getName();
            originalTabName.append(tabName);
            originalTabNameSorted.add(tabName);
            originalTabCount++;
            FieldScreenTab fieldScreenTab = fieldScreenTabs.get(i);
            List<FieldScreenLayoutItem> fieldScreenLayoutItems = fieldScreenTab.getFieldScreenLayoutItems();
            int sizeFSLI = fieldScreenLayoutItems.size();
            fields = new ArrayList<>();
            for (j = 0; j < sizeFSLI; j++) {
                FieldScreenLayoutItem fieldScreenLayoutItem = fieldScreenLayoutItems.get(j);
                String fieldId = fieldScreenLayoutItem.getFieldId();
                fields.add(fieldId);
            }
            // Keys are tab indexes, so fields are compared tab by tab. For example, tab 0 holding
            // [b, a] on one screen and [a, b] on the other gives equal sorted strings but unequal
            // ordered ones.
            originalTabField.put(i, fields.toString());
            Collections.sort(fields);
            originalTabFieldSorted.put(i, fields.toString());
        }
        fieldScreenTabs = secondFieldScreen.getTabs();
        sizeFST = fieldScreenTabs.size();
        for (int i = 0; i < sizeFST; i++) {
            String tabName = fieldScreenTabs.get(i).getName();
            secondTabName.append(tabName);
            secondTabNameSorted.add(tabName);
            secondTabCount++;
            FieldScreenTab fieldScreenTab = fieldScreenTabs.get(i);
            List<FieldScreenLayoutItem> fieldScreenLayoutItems = fieldScreenTab.getFieldScreenLayoutItems();
            int sizeFSLI = fieldScreenLayoutItems.size();
            fields = new ArrayList<>();
            for (j = 0; j < sizeFSLI; j++) {
                FieldScreenLayoutItem fieldScreenLayoutItem = fieldScreenLayoutItems.get(j);
                String fieldId = fieldScreenLayoutItem.getFieldId();
                fields.add(fieldId);
            }
            secondTabField.put(i, fields.toString());
            Collections.sort(fields);
            secondTabFieldSorted.put(i, fields.toString());
        }
        Collections.sort(secondTabNameSorted);
        Collections.sort(originalTabNameSorted);
        ArrayList<ArrayList<String>> rowsArrays = new ArrayList<>();
        ArrayList<String> rowsArray = new ArrayList<>();
        // The flags follow the header order: tab count, names in order, names ignoring order,
        // per-tab field sets ignoring order, and per-tab fields in order.
        rowsArray.add((originalTabCount == secondTabCount) ? "check" : "error");
        rowsArray.add((originalTabName.toString().equals(secondTabName.toString())) ? "check" : "error");
        rowsArray.add(secondTabNameSorted.toString().equals(originalTabNameSorted.toString()) ? "check" : "error");
        rowsArray.add(originalTabFieldSorted.toString().equals(secondTabFieldSorted.toString()) ? "check" : "error");
        rowsArray.add(originalTabField.toString().equals(secondTabField.toString()) ? "check" : "error");
        rowsArrays.add(rowsArray);
        response.put("tableRows", rowsArrays);
        // The second table uses the cached sorted sets, so with no snapshot both sets are empty
        // and no second table is produced.
        lock.readLock().lock();
        Map<Long, SortedSet> screensFieldsSorted;
        try {
            screensFieldsSorted = (Map<Long, SortedSet>) cache.get("screensFieldsSorted");
        } finally {
            lock.readLock().unlock();
        }
        if (screensFieldsSorted == null) {
            screensFieldsSorted = new HashMap<>();
        }
        SortedSet screen = screensFieldsSorted.get(objectOne) != null ? screensFieldsSorted.get(objectOne) :  new TreeSet<String>();
        SortedSet screenSec = screensFieldsSorted.get(objectTwo) != null ? screensFieldsSorted.get(objectTwo) : new TreeSet<String>();
        tableHeaderList = new ArrayList<>();
        tableHeaderList.add("Field name");
        // Screen names are HTML-escaped because they are sent back as table header text.
        tableHeaderList.add(StringEscapeUtils.escapeHtml(originalFieldScreen.getName()));
        tableHeaderList.add(StringEscapeUtils.escapeHtml(secondFieldScreen.getName()));
        rowsArrays = new ArrayList<>();
        // Fields only on the first screen get "check" under the first screen and "error" under the
        // second; the next loop mirrors this for fields only on the second screen.
        Sets.SetView<String> differences = Sets.difference(screen, screenSec);
        if (differences.size() > 0) {
            for (String field : differences) {
                rowsArray = new ArrayList<>();
                rowsArray.add(getFieldName(field));
                rowsArray.add("check");
                rowsArray.add("error");
                rowsArrays.add(rowsArray);
            }
        }
        differences = Sets.difference(screenSec, screen);
        if (differences.size() > 0) {
            for (String field : differences) {
                rowsArray = new ArrayList<>();
                rowsArray.add(getFieldName(field));
                rowsArray.add("error");
                rowsArray.add("check");
                rowsArrays.add(rowsArray);
            }
        }
        // The second table is added only when the field sets differ, so identical field sets yield
        // just the first table.
        if (!rowsArrays.isEmpty()) {
            response.put("tableHeadersTwo", tableHeaderList);
            response.put("tableRowsTwo", rowsArrays);
        }
            return response;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getFromCache(long checkedConfigurationId) {
        Map<String, Object> response = new HashMap<>();
        // The limit is read on each call, so a configuration change applies without rebuilding the
        // snapshot.
        int DIFF = getConfiguration();
        Map<Long, SortedSet> screensFieldsSorted;
        Map<Long, String> screensOriginalData;
        lock.readLock().lock();
        try {
            screensFieldsSorted = (Map<Long, SortedSet>) cache.get("screensFieldsSorted");
            screensOriginalData = (Map<Long, String>) cache.get("screensOriginalData");
        } finally {
            lock.readLock().unlock();
        }
        long key = checkedConfigurationId;
        // The result is null when the id is not in the snapshot, and the clone test below guards
        // against that; such a screen is then compared with empty field sets.
        String value = screensOriginalData.get(checkedConfigurationId);
        ArrayList<Object> similarList = new ArrayList<>();
        ArrayList<Object> clonesList = new ArrayList<>();
        for (Map.Entry<Long, String> entrySec : screensOriginalData.entrySet()) {
            long keySec = entrySec.getKey();
            String valueSec = entrySec.getValue();
            boolean hasDuplicates = false;
            boolean hasSimilars = false;
            if (key != keySec) {
                int differencesInFields = 0;
                SortedSet screen = screensFieldsSorted.get(key) != null ? screensFieldsSorted.get(key) : new TreeSet<String>();
                SortedSet screenSec = screensFieldsSorted.get(keySec) != null ? screensFieldsSorted.get(keySec) : new TreeSet<String>();
                // The clone test comes first, so a screen listed as a clone is never also listed
                // as similar.
                if (value != null && value.equals(valueSec)) {
                    hasDuplicates = true;
                } else if (DIFF == 0 && screen.equals(screenSec)) {
                    hasSimilars = true;
                } else if (DIFF > 0) {
                    Sets.SetView<String> differences = Sets.difference(screen, screenSec);
                    differencesInFields += differences.size();
                    differences = Sets.difference(screenSec, screen);
                    differencesInFields += differences.size();
                    if (differencesInFields <= DIFF) {
                        hasSimilars = true;
                    }
                }
                if ((hasDuplicates) || (hasSimilars)) {
                    Map<String, Object> configData = new HashMap<>();
                    // Display names are looked up live rather than taken from the snapshot.
                    configData.put("name", fieldScreenManager.getFieldScreen(keySec).getName());
                    configData.put("id", keySec);
                    if (hasDuplicates) {
                        clonesList.add(configData);
                    } else {
                        similarList.add(configData);
                    }
                }
            }
        }
        if (!clonesList.isEmpty()) {
            response.put("clones", clonesList);
        }
        if (!similarList.isEmpty()) {
            response.put("similars", similarList);
        }
        // The id and name are always included, while "clones" and "similars" are present only when
        // they are non-empty.
        response.put("id", checkedConfigurationId);
        response.put("name", fieldScreenManager.getFieldScreen(checkedConfigurationId).getName());
        return response;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getFromCache() {
        Map<String, Object> endResponse = new HashMap<>();
        ArrayList<Object> responseArray = new ArrayList<>();
        int DIFF = getConfiguration();
        Map<Long, SortedSet> screensFieldsSorted;
        Map<Long, String> screensOriginalData;
        lock.readLock().lock();
        try {
            screensFieldsSorted = (Map<Long, SortedSet>) cache.get("screensFieldsSorted");
            screensOriginalData = (Map<Long, String>) cache.get("screensOriginalData");
        } finally {
            lock.readLock().unlock();
        }
        if (screensOriginalData != null) {
            for (Map.Entry<Long, String> entry : screensOriginalData.entrySet()) {
                Map<String, Object> response = new HashMap<>();
                long key = entry.getKey();
                String value = entry.getValue();
                boolean hasDuplicates = false;
                boolean hasSimilars = false;
                for (Map.Entry<Long, String> entrySec : screensOriginalData.entrySet()) {
                    long keySec = entrySec.getKey();
                    String valueSec = entrySec.getValue();
                    if (key != keySec) {
                        int differencesInFields = 0;
                        SortedSet screen = screensFieldsSorted.get(key) != null ? screensFieldsSorted.get(key) : new TreeSet<String>();
                        SortedSet screenSec = screensFieldsSorted.get(keySec) != null ? screensFieldsSorted.get(keySec) : new TreeSet<String>();
                        // Signatures come from StringBuilder.toString in generateCache, so values
                        // here are never null.
                        if (value.equals(valueSec)) {
                            hasDuplicates = true;
                            // Skips the early-exit check, but the loop continues so that a later
                            // partner can still set hasSimilars.
                            continue;
                        } else {
                            if (DIFF == 0 && screen.equals(screenSec)) {
                                hasSimilars = true;
                            } else if (DIFF > 0) {
                                Sets.SetView<String> differences = Sets.difference(screen, screenSec);
                                differencesInFields += differences.size();
                                differences = Sets.difference(screenSec, screen);
                                differencesInFields += differences.size();
                                if (differencesInFields <= DIFF) {
                                    hasSimilars = true;
                                }
                            }
                        }
                        // Stops scanning once both flags are set, because further partners cannot
                        // change the entry.
                        if (hasDuplicates && hasSimilars) {
                            break;
                        }
                    }
                }
                if (log.isDebugEnabled()) {
                    log.debug(key + " : hasDuplicates" + hasDuplicates);
                    log.debug(key + " : hasSimilars" + hasSimilars);
                }
                if ((hasDuplicates) || (hasSimilars)) {
                    response.put("id", key);
                    response.put("duplicate", hasDuplicates);
                    response.put("similar", hasSimilars);
                    response.put("name", fieldScreenManager.getFieldScreen(key).getName());
                    responseArray.add(response);
                }
            }
        }
        // "objects" is always set, even to an empty list, which is what keeps a stored response
        // non-empty for /get.
        endResponse.put("objects", responseArray);
        // Storing the result lets /get serve it without repeating the pairwise scan.
        lock.writeLock().lock();
        try {
            cache.put("responseCache", endResponse);
        } finally {
            lock.writeLock().unlock();
        }
        return endResponse;
    }

    private String getFieldName(String field) {
        // Custom and system fields are named through different lookups on the field service.
        if (fieldService.isCustomField(field)) {
            return fieldService.getCustomFieldName(field);
        }
        return fieldService.getFieldName(field);
    }

    // Number of differing fields still counted as similar; 0 when unset or not a number
    private int getConfiguration() {
        int limit = 0;
        try {
            // A missing or non-numeric setting keeps the limit at 0. A negative number parses as
            // is, and then neither the equal-set branch nor the limit branch matches, so no
            // similars are reported.
            limit = Integer.parseInt(extenderConfiguration.getNumberConfiguration("screensFields"));
        } catch (Exception ignore) {
        }
        return limit;
    }

    /**
     * Builds fresh maps outside the lock and publishes them in one write. For example, tab "Main"
     * holding summary and description, followed by tab "More" holding labels, gives the signature
     * "MainsummarydescriptionMorelabels" and the set {description, labels, summary}.
     */
    private void generateCache(long callDate) {
        Map<Long, SortedSet> screensFieldsSorted = new HashMap<>();
        Map<Long, String> screensOriginalData = new HashMap<>();
        for (FieldScreen fieldScreen : fieldScreenManager.getFieldScreens()) {
            long fieldScreenId = fieldScreen.getId();
            StringBuilder screenOriginalData = new StringBuilder();
            // A TreeSet drops a field id that repeats on a screen and keeps ids sorted, so set
            // equality ignores tabs and order.
            SortedSet screenFieldsSorted = new TreeSet<String>();
            List<FieldScreenTab> fieldScreenTabs = fieldScreen.getTabs();
            int sizeFST = fieldScreenTabs.size();
            for (int i = 0; i < sizeFST; i++) {
                FieldScreenTab fieldScreenTab = fieldScreenTabs.get(i);
                screenOriginalData.append(fieldScreenTab.getName());
                List<FieldScreenLayoutItem> fieldScreenLayoutItems = fieldScreenTab.getFieldScreenLayoutItems();
                int sizeFSLI = fieldScreenLayoutItems.size();
                for (int j = 0; j < sizeFSLI; j++) {
                    FieldScreenLayoutItem fieldScreenLayoutItem = fieldScreenLayoutItems.get(j);
                    String fieldId = fieldScreenLayoutItem.getFieldId();
                    screenOriginalData.append(fieldId);
                    screenFieldsSorted.add(fieldId);
                }
            }
            screensOriginalData.put(fieldScreenId, screenOriginalData.toString());
            screensFieldsSorted.put(fieldScreenId, screenFieldsSorted);
        }
        // The three keys are written under one write lock, so readers holding the read lock never
        // see maps from one rebuild paired with the callDate of another.
        lock.writeLock().lock();
        try {
            cache.put("screensFieldsSorted", screensFieldsSorted);
            cache.put("screensOriginalData", screensOriginalData);
            cache.put("callDate", callDate);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * A null result means no snapshot exists or it has expired, and callers treat that as "not
     * generated yet".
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

    @SuppressWarnings("unchecked")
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
