/*
 * Finds notification schemes that are identical or nearly identical to one another, for Jira
 * administrators, over REST. generateCache reads every notification scheme and reduces each to a
 * map from event type id to a sorted set of recipient tokens. It stores these maps, the scheme
 * names and the caller's timestamp in a shared cache. The getFromCache variants compare schemes
 * pairwise: a scheme is a clone when its map prints the same as another's, and similar when its
 * differences stay within two configured limits. The get endpoints return an empty body until the
 * update endpoint has filled the cache. Cache access is grouped under a static read/write lock.
 */
package com.telberia.jira.plugins.extender.duplicates;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.google.common.collect.Sets;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;
import com.telberia.jira.plugins.extender.helper.TextHelper;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.GenericValue;

/**
 * REST class for compare notification schemes
 *
 */
@Path("/notificationSchemes/duplicates")
public class NotificationSchemesDuplicates {

    private static final Logger log = Logger.getLogger(NotificationSchemesDuplicates.class);

    private final NotificationSchemeManager notificationSchemeManager;
    private final EventTypeManager eventTypeManager;

    private final ToolsHelper toolsHelper;
    private final TextHelper textHelper;

    private final ExtenderConfiguration extenderConfiguration;

    /**
     * Holds the keys "schemesDataObjects", "schemesNames" and "callDate", written by
     * generateCache, and "responseCache", written by getFromCache().
     */
    private final Cache<String, Object> cache;


    /**
     * Static, so it is shared by every instance of this class. Readers take the read lock while
     * reading several keys, so they never see a set of keys half-written by a concurrent
     * generateCache.
     */
    private static ReadWriteLock lock = new ReentrantReadWriteLock();

    public NotificationSchemesDuplicates(@JiraImport EventTypeManager eventTypeManager, @JiraImport NotificationSchemeManager notificationSchemeManager, @JiraImport CacheManager cacheManager, ToolsHelper toolsHelper, ExtenderConfiguration extenderConfiguration, TextHelper textHelper) {

        this.notificationSchemeManager = notificationSchemeManager;
        this.eventTypeManager = eventTypeManager;


        this.toolsHelper = toolsHelper;
        this.extenderConfiguration = extenderConfiguration;
        this.textHelper = textHelper;

        // With a null loader, get returns null for missing or expired keys instead of loading
        // them. Entries expire the number of hours from toolsHelper.getDuplicatesCacheTime() after
        // being written. After that, callDate reads as null and the get endpoints answer with
        // empty bodies until update runs again.
        this.cache = cacheManager.getCache("com.telberia.jira.plugins.extender.duplicates.nsd", (CacheLoader) null, new CacheSettingsBuilder()
                .replicateViaCopy()
                .replicateSynchronously()
                .flushable()
                .remote()
                .expireAfterWrite(toolsHelper.getDuplicatesCacheTime(), TimeUnit.HOURS)
                .maxEntries(10000).build());

    }

    /**
     * Debug method
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/test/{type}")
    public Response debug(@PathParam("type") String type, @Context HttpServletRequest request) {

        // The administrator check runs before the license check, and each failure returns the
        // helper's response as it is.
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        Map<Long, Map<Long, SortedSet>> schemesDataObjects;
        Map<Long, String> schemesNames;
        Long callDate;
        Map<String, Object> responseCache;

        // All four keys are read under one read lock, so they come from the same generateCache
        // run.
        lock.readLock().lock();
        try {
            schemesDataObjects = (Map<Long, Map<Long, SortedSet>>) cache.get("schemesDataObjects");
            schemesNames = (Map<Long, String>) cache.get("schemesNames");
            callDate = (Long) cache.get("callDate");
            responseCache = (Map<String, Object>) cache.get("responseCache");
        } finally {
            lock.readLock().unlock();
        }


        // Any type other than the first three names, including "responseCache", returns the stored
        // summary map. A key that is not cached yields a 200 with no entity.
        if (type.equals("schemesDataObjects")) {
            return Response.ok(schemesDataObjects).build();
        }

        if (type.equals("schemesNames")) {
            return Response.ok(schemesNames).build();
        }

        if (type.equals("callDate")) {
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

        // Returns an empty map when either scheme id is absent from the cached data.
        return Response.ok(compareObject(objectOne, objectTwo)).build();
    }


    /**
     * Method for force update duplicates cache and return all duplicate objects
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/update")
    public Response updateDuplicates(@QueryParam("time") Long time, @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        // time becomes the cached callDate, so it is required.
        if (time == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        Long callDate = getCallDateFromCache();

        // Scheme data is rebuilt only when the cache is empty or older than the caller's time. For
        // example, cached 1000 and time 900 reuses the data, while time 1500 rebuilds it. The
        // summary is recomputed and re-stored either way.
        if (callDate == null || callDate < time) {
            generateCache(time);
        }

        return Response.ok(getFromCache()).build();
    }

    /**
     * Method for getting all duplicates
     */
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

        Long callDate = getCallDateFromCache();

        // No generateCache result is cached yet, so a 200 with no body is returned.
        if (callDate == null) {
            return Response.ok().build();
        }

        // Prefers the stored summary and falls back to recomputing it from scheme data when it has
        // expired or was never stored. getFromCache() always puts "objects", so a stored summary
        // is not empty.
        if (getResponseFromCache() != null && !getResponseFromCache().isEmpty()) {
            return Response.ok(getResponseFromCache()).build();
        }


        return Response.ok(getFromCache()).build();
    }

    /**
     * Method for getting one duplicate
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/getOne")
    public Response getObjectOnlyOneDuplicates(@QueryParam("id") Long id, @QueryParam("time") Long time, @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        Long callDate = getCallDateFromCache();

        if (callDate == null || id == null) {
            return Response.ok().build();
        }


        // Recomputed on every call; this per-scheme result is not stored.
        return Response.ok(getFromCache(id)).build();
    }


    /**
     * Builds a table of the recipient tokens that one scheme has for an event and the other lacks.
     * Header columns are Event, Notification, then the two scheme names. Each row marks "check"
     * under the scheme holding the token and "error" under the one missing it. Example: for event
     * 1, A has {a, b} and B has {b}, giving one row [event name, text of a, "check", "error"].
     */
    private Object compareObject(Long objectOne, Long objectTwo) {

        Map<String, Object> response = new HashMap();
        List<String> tableHeaderList = new ArrayList<String>();

        Map<Long, Map<Long, SortedSet>> schemesDataObjects;
        Map<Long, String> schemesNames;


        String schemeNameOne;
        String schemeNameTwo;

        lock.readLock().lock();
        try {
            schemesDataObjects = (Map<Long, Map<Long, SortedSet>>) cache.get("schemesDataObjects");
            schemesNames = (Map<Long, String>) cache.get("schemesNames");
        } finally {
            lock.readLock().unlock();
        }

        // An unknown scheme id, or no cached data at all, gives a map without tableHeaders or
        // tableRows.
        if (schemesDataObjects == null || schemesNames == null || schemesDataObjects.get(objectOne) == null || schemesDataObjects.get(objectTwo) == null) {
            return response;
        }

        schemeNameOne = schemesNames.get(objectOne);
        schemeNameTwo = schemesNames.get(objectTwo);

        tableHeaderList.add("Event");
        tableHeaderList.add("Notification");
        tableHeaderList.add(schemeNameOne);
        tableHeaderList.add(schemeNameTwo);

        response.put("tableHeaders", tableHeaderList);

        ArrayList<ArrayList<String>> rowsArrays = new ArrayList<ArrayList<String>>();
        Map<Long, SortedSet> value = schemesDataObjects.get(objectOne);
        Map<Long, SortedSet> valueSec = schemesDataObjects.get(objectTwo);

        List<Long> eventIds = getAllEventIds(value, valueSec);

        for (int i = 0; i < eventIds.size(); i++) {

            long eventId = eventIds.get(i);

            // An event present in only one scheme is compared against an empty set, so all of its
            // tokens show up as differences.
            SortedSet persons = value.get(eventId) != null ? value.get(eventId) : new TreeSet();
            SortedSet personsSec = valueSec.get(eventId) != null ? valueSec.get(eventId) : new TreeSet();

            if (!persons.equals(personsSec)) {

                Sets.SetView<String> differences = Sets.difference(persons, personsSec);
                if (differences.size() > 0) {
                    for (String notification : differences) {

                        ArrayList<String> rowsArray = new ArrayList<String>();

                        rowsArray.add(eventTypeManager.getEventType(eventId).getName());
                        rowsArray.add(textHelper.getNotificationPropertyText(notification));
                        rowsArray.add("check");
                        rowsArray.add("error");

                        rowsArrays.add(rowsArray);

                    }

                }

                // Reverse direction: tokens only in the second scheme, with the marks swapped.
                differences = Sets.difference(personsSec, persons);
                if (differences.size() > 0) {

                    for (String notification : differences) {

                        ArrayList<String> rowsArray = new ArrayList<String>();

                        rowsArray.add(eventTypeManager.getEventType(eventId).getName());
                        rowsArray.add(textHelper.getNotificationPropertyText(notification));

                        rowsArray.add("error");
                        rowsArray.add("check");

                        rowsArrays.add(rowsArray);

                    }
                }

            }
        }

        response.put("tableRows", rowsArrays);

        return response;
    }


    /**
     * Compares one scheme with every other cached scheme, listing the others as clones or
     * similars.
     */
    private Map<String, Object> getFromCache(long checkedConfigurationId) {

        Map<String, Object> response = new HashMap();

        long key = checkedConfigurationId;

        Map<Long, Map<Long, SortedSet>> schemesDataObjects;
        Map<Long, String> schemesNames;

        int DIFF_PRIMARY;
        int DIFF_SECONDARY;

        lock.readLock().lock();
        try {
            schemesDataObjects = (Map<Long, Map<Long, SortedSet>>) cache.get("schemesDataObjects");
            schemesNames = (Map<Long, String>) cache.get("schemesNames");
        } finally {
            lock.readLock().unlock();
        }

        // Limits are read on each call, so configuration changes apply without rebuilding the
        // cache.
        DIFF_PRIMARY = getConfiguration_PRIMARY();
        DIFF_SECONDARY = getConfiguration_SECONDARY();

        if (schemesDataObjects == null || schemesNames == null || schemesDataObjects.get(checkedConfigurationId) == null) {
            return response;
        }

        // The TreeMap orders entries by event id. The sets are TreeSets, so their printed form is
        // sorted as well, and equal toString output means equal content regardless of insertion
        // order.
        Map<Long, SortedSet> value = new TreeMap(schemesDataObjects.get(checkedConfigurationId));
        ArrayList<Object> similarList = new ArrayList<Object>();
        ArrayList<Object> clonesList = new ArrayList<Object>();

        for (Map.Entry<Long, Map<Long, SortedSet>> entrySec : schemesDataObjects.entrySet()) {

            long keySec = entrySec.getKey();
            Map<Long, SortedSet> valueSec = new TreeMap(entrySec.getValue());
            boolean hasDuplicates = false;
            boolean hasSimilars = false;

            if (key != keySec) {

                // An exact match is a clone, so no difference counting is needed.
                if (valueSec.toString().equals(value.toString())) {
                    hasDuplicates = true;
                } else {

                    int differencesInPerson = 0;
                    int differencesInEvent = 0;

                    List<Long> eventIds = getAllEventIds(value, valueSec);

                    for (int i = 0; i < eventIds.size(); i++) {

                        long eventId = eventIds.get(i);

                        SortedSet persons = value.get(eventId) != null ? value.get(eventId) : new TreeSet();
                        SortedSet personsSec = valueSec.get(eventId) != null ? valueSec.get(eventId) : new TreeSet();

                        if (!persons.equals(personsSec)) {
                            differencesInEvent++;
                        }
                        // The sizes of both one-sided differences add up to the symmetric
                        // difference for this event.
                        Sets.SetView<String> differences = Sets.difference(persons, personsSec);
                        differencesInPerson += differences.size();

                        differences = Sets.difference(personsSec, persons);
                        differencesInPerson += differences.size();

                        // Once either count passes its limit, the pair can no longer be similar,
                        // so the remaining events are skipped. Example: with limits 2 and 1, if
                        // event 1 and event 2 each differ by one token, the event count reaches 2
                        // > 1 and the loop stops.
                        if (differencesInPerson > DIFF_PRIMARY || differencesInEvent > DIFF_SECONDARY) {
                            break;
                        }

                    }

                    // Both counts must stay within their limits. With both limits 0 (the default),
                    // any non-identical pair has at least one differing event, so it is never
                    // similar.
                    if (!(differencesInPerson > DIFF_PRIMARY || differencesInEvent > DIFF_SECONDARY)) {
                        hasSimilars = true;
                    }
                }

                if (hasDuplicates || hasSimilars) {
                    Map<String, Object> configData = new HashMap<String, Object>();
                    configData.put("name", schemesNames.get(keySec));
                    configData.put("id", keySec);

                    // A clone is not also listed as similar.
                    if (hasDuplicates) {
                        clonesList.add(configData);
                    } else {
                        similarList.add(configData);
                    }

                }
            }
        }

        // The clones and similars keys are present only when non-empty, while id and name are
        // always set.
        if (!clonesList.isEmpty()) {
            response.put("clones", clonesList);
        }

        if (!similarList.isEmpty()) {
            response.put("similars", similarList);
        }

        response.put("id", checkedConfigurationId);
        response.put("name", schemesNames.get(key));

        return response;
    }


    /**
     * Checks every scheme against every other, so work grows with the square of the scheme count.
     * Only the flags are kept, not which partners matched.
     */
    private Map<String, Object> getFromCache() {

        Map<String, Object> endResponse = new HashMap();
        ArrayList<Object> responseArray = new ArrayList<Object>();

        Map<Long, Map<Long, SortedSet>> schemesDataObjects;
        Map<Long, String> schemesNames;

        int DIFF_PRIMARY;
        int DIFF_SECONDARY;

        lock.readLock().lock();
        try {
            schemesDataObjects = (Map<Long, Map<Long, SortedSet>>) cache.get("schemesDataObjects");
            schemesNames = (Map<Long, String>) cache.get("schemesNames");
        } finally {
            lock.readLock().unlock();
        }

        DIFF_PRIMARY = getConfiguration_PRIMARY();
        DIFF_SECONDARY = getConfiguration_SECONDARY();

        if (schemesDataObjects != null) {
            for (Map.Entry<Long, Map<Long, SortedSet>> entry : schemesDataObjects.entrySet()) {

                Map<String, Object> schemeResponse = new HashMap();
                long key = entry.getKey();
                Map<Long, SortedSet> value = new TreeMap(entry.getValue());
                boolean hasDuplicates = false;
                boolean hasSimilars = false;

                for (Map.Entry<Long, Map<Long, SortedSet>> entrySec : schemesDataObjects.entrySet()) {

                    long keySec = entrySec.getKey();
                    Map<Long, SortedSet> valueSec = new TreeMap(entrySec.getValue());

                    if (key != keySec) {

                        // An identical partner sets the duplicate flag and skips counting, since
                        // it would only give zero differences.
                        if (valueSec.toString().equals(value.toString())) {
                            hasDuplicates = true;
                            continue;
                        }

                        int differencesInPerson = 0;
                        int differencesInEvent = 0;

                        List<Long> eventIds = getAllEventIds(value, valueSec);

                        for (int i = 0; i < eventIds.size(); i++) {

                            long eventId = eventIds.get(i);

                            SortedSet persons = value.get(eventId) != null ? value.get(eventId) : new TreeSet();
                            SortedSet personsSec = valueSec.get(eventId) != null ? valueSec.get(eventId) : new TreeSet();

                            if (!persons.equals(personsSec)) {
                                differencesInEvent++;
                            }
                            Sets.SetView<String> differences = Sets.difference(persons, personsSec);
                            differencesInPerson += differences.size();

                            differences = Sets.difference(personsSec, persons);
                            differencesInPerson += differences.size();

                            if (differencesInPerson > DIFF_PRIMARY || differencesInEvent > DIFF_SECONDARY) {
                                break;
                            }

                        }

                        if (!(differencesInPerson > DIFF_PRIMARY || differencesInEvent > DIFF_SECONDARY)) {
                            hasSimilars = true;
                        }

                    }

                    // Once both flags are set, further partners cannot change this scheme's
                    // result.
                    if (hasDuplicates && hasSimilars) {
                        break;
                    }
                }

                // Schemes with neither a clone nor a similar partner are left out of the list.
                if (hasDuplicates || hasSimilars) {

                    schemeResponse.put("id", key);
                    schemeResponse.put("duplicate", hasDuplicates);
                    schemeResponse.put("similar", hasSimilars);
                    schemeResponse.put("name", schemesNames.get(key));

                    responseArray.add(schemeResponse);
                }
            }

        }

        // "objects" is always set, even to an empty list.
        endResponse.put("objects", responseArray);

        // Stored so that getAllDuplicates can answer without redoing the pairwise comparison.
        lock.writeLock().lock();
        try {
            cache.put("responseCache", endResponse);
        } finally {
            lock.writeLock().unlock();
        }

        return endResponse;
    }


    private void generateCache(long callDate) {

        // The condition list stays empty, so the query places no conditions and returns every
        // NotificationScheme row.
        List<EntityExpr> entityExprs = new ArrayList<EntityExpr>();
        Map<Long, Map<Long, SortedSet>> schemesDataObjects = new HashMap();
        Map<Long, String> schemesNames = new HashMap();

        try {
            DelegatorInterface delegator = ComponentAccessor.getComponent(DelegatorInterface.class);

            List<GenericValue> notificationSchemes = delegator.findByAnd("NotificationScheme", entityExprs);

            int nsSize = notificationSchemes.size();

            for (int i = 0; i < nsSize; i++) {
                GenericValue notificationScheme = notificationSchemes.get(i);
                // Rows without an id are skipped and appear in neither map.
                if (notificationScheme.get("id") != null) {

                    long notificationSchemeId = Long.parseLong(notificationScheme.get("id").toString());

                    // An exception on any row, for example a missing name, goes to the catch below
                    // and abandons the whole rebuild.
                    schemesNames.put(notificationSchemeId, notificationScheme.get("name").toString());

                    List<GenericValue> notifications = notificationSchemeManager.getEntities(notificationScheme);
                    int nSize = notifications.size();
                    Map<Long, SortedSet> notificationData = new HashMap();

                    for (int j = 0; j < nSize; j++) {

                        GenericValue notification = notifications.get(j);

                        // Entries without an event type are ignored, so every set stored per event
                        // holds at least one token.
                        if (notification.get("eventTypeId") != null) {

                            long eventId = Long.parseLong(notification.get("eventTypeId").toString());
                            // A token is the entry type, plus "@@" and the parameter when the
                            // parameter is non-empty. For example, type T with parameter p gives
                            // "T@@p", and an empty parameter gives "T". The same type and
                            // parameter under one event collapse into one set element.
                            String objectType = notification.get("type").toString() + (notification.get("parameter") != null && StringUtils.isNotEmpty(notification.get("parameter").toString()) ? "@@" + notification.get("parameter").toString() : "");
                            SortedSet objectSorted;
                            if (notificationData.get(eventId) != null) {
                                objectSorted = notificationData.get(eventId);
                            } else {
                                objectSorted = new TreeSet();
                            }
                            objectSorted.add(objectType);
                            notificationData.put(eventId, objectSorted);
                        }
                    }
                    schemesDataObjects.put(notificationSchemeId, notificationData);

                }
            }

            // The maps are written only after all schemes are read, under one write lock, so
            // readers never see a partial rebuild.
            lock.writeLock().lock();
            try {
                cache.put("schemesDataObjects", schemesDataObjects);
                cache.put("schemesNames", schemesNames);
                cache.put("callDate", callDate);
            } finally {
                lock.writeLock().unlock();
            }

        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug(ExceptionUtils.getStackTrace(ex));
            }

            log.warn("Delegator Exception " + ex.getMessage());
        }
    }

    /**
     * Limit on the total number of differing recipient tokens for a pair to count as similar. It
     * is 0 when the setting is missing or not an integer.
     */
    private int getConfiguration_PRIMARY() {

        int limit = 0;

        try {
            limit = Integer.parseInt(extenderConfiguration.getNumberConfiguration("notificationSchemesNotifications"));
        } catch (Exception ignored) {
        }
        return limit;

    }

    /**
     * Limit on how many events may have differing token sets. It falls back to 0 the same way.
     */
    private int getConfiguration_SECONDARY() {

        int limit = 0;

        try {
            limit = Integer.parseInt(extenderConfiguration.getNumberConfiguration("notificationSchemesEvent"));
        } catch (Exception ignored) {
        }
        return limit;

    }


    /**
     * Collects the event ids of both schemes without repeats
     */
    private List<Long> getAllEventIds(Map<Long, SortedSet> value, Map<Long, SortedSet> valueSec) {

        // The first map's ids come first, then ids found only in the second. Each contains check
        // scans the list, which is fine for the small number of event types.
        List<Long> notificationIds = new ArrayList<Long>();

        for (Map.Entry<Long, SortedSet> configurations : value.entrySet()) {

            Long notificationId = configurations.getKey();

            if (!notificationIds.contains(notificationId)) {
                notificationIds.add(notificationId);
            }
        }

        for (Map.Entry<Long, SortedSet> configurations : valueSec.entrySet()) {

            Long notificationId = configurations.getKey();

            if (!notificationIds.contains(notificationId)) {
                notificationIds.add(notificationId);
            }
        }

        return notificationIds;

    }

    /**
     * Returns null when nothing has been generated or the entry has expired; callers treat that as
     * "no data yet".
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
     * Returns null when no summary has been stored or it has expired.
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
