/*
 * Snapshots the grants of every permission scheme into a shared cluster cache, then compares
 * schemes to find identical ones (clones) and ones whose differences stay within two configured
 * limits (similars). POST /update rebuilds the snapshot when the stored call time is older than
 * the given time, then recomputes and stores the summary. GET /get returns the stored summary,
 * /getOne lists the clones and similars of one scheme, /compare tabulates the differing grants of
 * two schemes, and /test returns raw cache entries. Every endpoint checks Jira administrator
 * rights and then the license before doing anything else. The cache keys schemesDataObjects,
 * schemesNames, callDate and responseCache are read and written under one static read/write lock.
 */
package com.telberia.jira.plugins.extender.duplicates;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.PermissionSchemeAttributeManager;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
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
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

/**
 * Duplicates for Permission Schemes
 *
 */
@Path("/permissionSchemes/duplicates")
public class PermissionSchemesDuplicates {
    private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(PermissionSchemesDuplicates.class);
    private final PermissionSchemeManager permissionSchemeManager;
    private final PermissionSchemeAttributeManager permissionSchemeAttributeManager;
    private final PermissionManager permissionManager;
    /**
     * Pseudo permission key that generateCache adds to each scheme's map, with the single value
     * "Enabled" or "Disabled" taken from the scheme attribute of the same name; compare and
     * similarity logic treat it differently from real permission keys.
     */
    private static final String ADMIN_PROJECT = "ADMINISTER_PROJECTS.extended.enabled";
    private static final String ADMIN_PROJECT_DESC = "Extended Project Administration";
    private final ToolsHelper toolsHelper;
    private final TextHelper textHelper;
    private final ExtenderConfiguration extenderConfiguration;
    /**
     * Holds four keys: schemesDataObjects (scheme id to a map of permission key to sorted grant
     * strings), schemesNames (scheme id to name), callDate (the time passed to the last successful
     * rebuild) and responseCache (the last computed summary).
     */
    private final Cache<String, Object> cache;
    /**
     * Static, so one lock is shared by every instance in this class loader; it groups multi-key
     * reads and writes so a reader sees keys from a single rebuild. It does not coordinate with
     * other cluster nodes.
     */
    private static ReadWriteLock lock = new ReentrantReadWriteLock();

    public PermissionSchemesDuplicates(@JiraImport PermissionManager permissionManager, @JiraImport PermissionSchemeAttributeManager permissionSchemeAttributeManager, @JiraImport PermissionSchemeManager permissionSchemeManager,
                                       @JiraImport CacheManager cacheManager, ToolsHelper toolsHelper, ExtenderConfiguration extenderConfiguration,
                                       TextHelper textHelper) {
        this.permissionSchemeManager = permissionSchemeManager;
        this.permissionSchemeAttributeManager = permissionSchemeAttributeManager;
        this.toolsHelper = toolsHelper;
        this.textHelper = textHelper;
        this.permissionManager = permissionManager;
        this.extenderConfiguration = extenderConfiguration;

        // Entries expire the configured number of hours after being written and are replicated
        // synchronously by copy; once callDate has expired the get endpoints answer with an empty
        // 200 until the next update.
        cache = cacheManager.getCache(
                "com.telberia.jira.plugins.extender.duplicates.psd",
                null,
                new CacheSettingsBuilder()
                        .replicateViaCopy()
                        .replicateSynchronously()
                        .flushable()
                        .remote()
                        .expireAfterWrite(toolsHelper.getDuplicatesCacheTime(), TimeUnit.HOURS) // configurable
                        .maxEntries(10000)
                        .build()
        );
    }


    /**
     * Returns one raw cache entry chosen by the path segment: "schemesDataObjects", "schemesNames"
     * or "callDate"; any other value returns the stored responseCache. Each value is null when
     * nothing has been generated.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/test/{type}")
    public Response debug(@PathParam("type") String type, @Context HttpServletRequest request) {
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
        // All four keys are read under one read lock so they cannot straddle a rebuild running in
        // generateCache.
        lock.readLock().lock();
        try {
            schemesDataObjects = (Map<Long, Map<Long, SortedSet>>) cache.get("schemesDataObjects");
            schemesNames = (Map<Long, String>) cache.get("schemesNames");
            callDate = (Long) cache.get("callDate");
            responseCache = (Map<String, Object>) cache.get("responseCache");
        }
        finally {
            lock.readLock().unlock();
        }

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

    /**
     * Thin REST wrapper around the private compareObject overload; the ids are permission scheme
     * ids from the snapshot.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/compare/{objectOne}/{objectTwo}")
    public Response compareObject(@PathParam("objectOne") Long objectOne, @PathParam("objectTwo") Long objectTwo,
                                  @Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        return Response.ok(compareObject(objectOne, objectTwo)).build();
    }


    /**
     * Rebuilds the snapshot only when none exists or the stored callDate is older than time, e.g.
     * stored 1000 and time 2000 rebuilds, time 500 reuses. The summary is recomputed and stored
     * either way. A missing time answers 400.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/update")
    public Response updateDuplicates(@QueryParam("time") Long time,
                                     @Context HttpServletRequest request) throws GenericEntityException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (time == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        Long callDate = getCallDateFromCache();

        if (callDate == null || callDate < time) {
            // If generateCache fails, it logs the error and leaves the cache unchanged, so the
            // summary below is computed from the previous snapshot, or from none.
            generateCache(time);
        }

        return Response.ok(getFromCache()).build();
    }

    /**
     * Serves the stored summary; without a snapshot it returns an empty 200, and when the stored
     * summary is missing or holds no entries it recomputes it, which stores it again.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/get")
    public Response getAllDuplicates(@QueryParam("time") Long time,
                                     @Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        if (getCallDateFromCache() == null) {
            return Response.ok().build();
        }

        if (getResponseFromCache() == null || getResponseFromCache().isEmpty()) {
            return Response.ok(getFromCache()).build();
        }

        return Response.ok(getResponseFromCache()).build();
    }

    /**
     * Lists the clones and similars of the scheme with the given id; an empty 200 is returned when
     * no snapshot exists or no id is given.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/getOne")
    public Response getObjectOnlyOneDuplicates(@QueryParam("id") Long id,
                                               @QueryParam("time") Long time,
                                               @Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        if (getCallDateFromCache() == null || id == null) {
            return Response.ok().build();
        }

        return Response.ok(getFromCache(id)).build();
    }

    private Object compareObject(Long objectOne, Long objectTwo) {
        Map<String, Object> response = new HashMap<>();
        List<String> tableHeaderList = new ArrayList<>();
        Map<Long, Map<String, SortedSet>> schemesDataObjects;
        Map<Long, String> schemesNames;
        lock.readLock().lock();
        try {
            schemesDataObjects = (Map<Long, Map<String, SortedSet>>) cache.get("schemesDataObjects");
            schemesNames = (Map<Long, String>) cache.get("schemesNames");
        } finally {
            lock.readLock().unlock();
        }

        if (schemesDataObjects == null || schemesNames == null) {
            return response;
        }

        String schemeNameOne = schemesNames.get(objectOne);
        String schemeNameTwo = schemesNames.get(objectTwo);

        tableHeaderList.add("Permission");
        tableHeaderList.add("Granted to");
        tableHeaderList.add(schemeNameOne);
        tableHeaderList.add(schemeNameTwo);
        response.put("tableHeaders", tableHeaderList);
        ArrayList<ArrayList<String>> rowsArrays = new ArrayList<>();

        Map<String, SortedSet> value = schemesDataObjects.get(objectOne);
        Map<String, SortedSet> valueSec = schemesDataObjects.get(objectTwo);
        // Uses the union of both schemes' keys so that a permission granted in only one scheme is
        // compared against an empty set and still produces rows.
        List<String> permissionKeys = getAllPermissionKeys(value, valueSec);

        for (int i = 0; i < permissionKeys.size(); i++) {
            String permissionKey = permissionKeys.get(i);
            SortedSet persons = (value.get(permissionKey) != null ? value.get(permissionKey) : new TreeSet<>());
            SortedSet personsSec = (valueSec.get(permissionKey) != null ? valueSec.get(permissionKey) : new TreeSet<>());

            // Equal grant sets produce no rows; otherwise both one-sided differences are listed,
            // first those only in scheme one.
            if (!persons.equals(personsSec)) {
                Sets.SetView<String> differences = Sets.difference(persons, personsSec);
                if (differences.size() > 0) {
                    for (String actor :
                            differences) {
                        ArrayList<String> rowsArray = new ArrayList<>();
                        // For the pseudo key only the "Enabled" side yields a row, so an
                        // Enabled/Disabled mismatch shows up as a single row labelled with the
                        // description, not as two rows.
                        if (!permissionKey.equalsIgnoreCase(ADMIN_PROJECT) || (permissionKey.equalsIgnoreCase(ADMIN_PROJECT) && actor.equals("Enabled"))) {
                            if (permissionKey.equalsIgnoreCase(ADMIN_PROJECT)) {
                                rowsArray.add(ADMIN_PROJECT_DESC);
                            } else {
                                // Real permission keys are shown by their translated name, looked
                                // up through the project permission's i18n key.
                                rowsArray.add(toolsHelper.getI18nHelper().getText(getI18nKey(permissionKey)));
                            }
                            rowsArray.add(textHelper.getPropertyPermissionText(actor));
                            rowsArray.add("check");
                            rowsArray.add("error");
                            rowsArrays.add(rowsArray);
                        }
                    }
                }


                // Mirror of the loop above: grants only in scheme two, so the check and error
                // markers are swapped.
                differences = Sets.difference(personsSec, persons);
                if (differences.size() > 0) {
                    for (String actor :
                            differences) {
                        ArrayList<String> rowsArray = new ArrayList<>();
                        if (!permissionKey.equalsIgnoreCase(ADMIN_PROJECT) || (permissionKey.equalsIgnoreCase(ADMIN_PROJECT) && actor.equals("Enabled"))) {
                            if (permissionKey.equalsIgnoreCase(ADMIN_PROJECT)) {
                                rowsArray.add(ADMIN_PROJECT_DESC);
                            } else {
                                rowsArray.add(toolsHelper.getI18nHelper().getText(getI18nKey(permissionKey)));
                            }
                            rowsArray.add(textHelper.getPropertyPermissionText(actor));
                            rowsArray.add("error");
                            rowsArray.add("check");
                            rowsArrays.add(rowsArray);
                        }
                    }
                }
            }
        }

        response.put("tableRows", rowsArrays);
        return response;

    }

    /**
     * Compares one scheme with every other scheme in the snapshot. Identical schemes go to
     * "clones", those within both difference limits go to "similars", and each list appears in the
     * response only when non-empty. The response always carries the checked id and its name.
     */
    private Map<String, Object> getFromCache(long checkedConfigurationId) {
        Map<String, Object> response = new HashMap<>();
        Map<Long, Map<String, SortedSet>> schemesDataObjects;
        Map<Long, String> schemesNames;
        lock.readLock().lock();
        try {
            schemesDataObjects = (Map<Long, Map<String, SortedSet>>) cache.get("schemesDataObjects");
            schemesNames = (Map<Long, String>) cache.get("schemesNames");
        } finally {
            lock.readLock().unlock();
        }
        // PRIMARY caps the total number of grants that differ, summed over both directions and
        // excluding the pseudo key; SECONDARY caps how many permission keys, the pseudo key
        // included, have differing grant sets.
        int DIFF_PRIMARY = getConfiguration_PRIMARY();
        int DIFF_SECONDARY = getConfiguration_SECONDARY();


        long key = checkedConfigurationId;

        // Copying into a TreeMap sorts the keys, so the toString comparison below does not depend
        // on HashMap iteration order; the grant sets are already sorted.
        Map<String, SortedSet> value = new TreeMap<>(schemesDataObjects.get(checkedConfigurationId));

        ArrayList<Object> similarList = new ArrayList<>();
        ArrayList<Object> clonesList = new ArrayList<>();


        for (Map.Entry<Long, Map<String, SortedSet>> entrySec : schemesDataObjects.entrySet()) {

            long keySec = entrySec.getKey();
            Map<String, SortedSet> valueSec = new TreeMap<>(entrySec.getValue());

            boolean hasDuplicates = false;
            boolean hasSimilars = false;

            if (key != keySec) {

                // Two schemes are clones exactly when their sorted maps print the same, i.e.
                // identical permission keys with identical grant strings.
                if (!valueSec.toString().equals(value.toString())) {
                    int differencesInPerson = 0;
                    int differencesInPermissions = 0;

                    List<String> permissionKeys = getAllPermissionKeys(value, valueSec);

                    for (int i = 0; i < permissionKeys.size(); i++) {
                        String permissionKey = permissionKeys.get(i);
                        SortedSet persons = (value.get(permissionKey) != null ? value.get(permissionKey) : new TreeSet<>());
                        SortedSet personsSec = (valueSec.get(permissionKey) != null ? valueSec.get(permissionKey) : new TreeSet<>());

                        if (!persons.equals(personsSec)) {
                            differencesInPermissions++;
                        }

                        // The pseudo key counts toward the permission-difference total but not the
                        // grant total, because its Enabled/Disabled value is not a grant. Example
                        // with limits 2 and 1: BROWSE {reporter, group@@devs} vs {reporter} plus
                        // Enabled vs Disabled gives 1 grant difference but 2 permission
                        // differences, so the schemes are not similar.
                        if (!permissionKey.equals(ADMIN_PROJECT)) {
                            Sets.SetView<String> differences = Sets.difference(persons, personsSec);
                            differencesInPerson += differences.size();

                            differences = Sets.difference(personsSec, persons);
                            differencesInPerson += differences.size();

                        }
                        // Both counters only grow, so once either limit is exceeded the pair
                        // cannot become similar and the remaining keys are skipped.
                        if (differencesInPerson > DIFF_PRIMARY || differencesInPermissions > DIFF_SECONDARY) {
                            break;
                        }
                    }
                    if (differencesInPerson <= DIFF_PRIMARY && differencesInPermissions <= DIFF_SECONDARY) {
                        hasSimilars = true;
                    }


                } else {
                    hasDuplicates = true;
                }

                if (hasDuplicates || hasSimilars) {
                    Map<String, Object> configData = new HashMap<>();

                    configData.put("name", schemesNames.get(keySec));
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
        response.put("id", checkedConfigurationId);
        response.put("name", schemesNames.get(key));

        return response;
    }

    /**
     * Computes the summary for all schemes: each scheme is compared with every other one, and it
     * is listed with its id, name and duplicate and similar flags only when at least one flag is
     * set. The result is stored as responseCache and returned. Without a snapshot the "objects"
     * list is empty and is still stored.
     */
    private Map<String, Object> getFromCache() {
        Map<String, Object> endResponse = new HashMap<>();
        ArrayList<Object> responseArray = new ArrayList<>();
        Map<Long, Map<String, SortedSet>> schemesDataObjects;
        Map<Long, String> schemesNames;
        lock.readLock().lock();
        try {
            schemesDataObjects = (Map<Long, Map<String, SortedSet>>) cache.get("schemesDataObjects");
            schemesNames = (Map<Long, String>) cache.get("schemesNames");
        } finally {
            lock.readLock().unlock();
        }
        int DIFF_PRIMARY = getConfiguration_PRIMARY();
        int DIFF_SECONDARY = getConfiguration_SECONDARY();


        if (schemesDataObjects != null) {
            for (Map.Entry<Long, Map<String, SortedSet>> entry : schemesDataObjects.entrySet()) {
                Map<String, Object> schemeResponse = new HashMap<>();
                long key = entry.getKey();
                Map<String, SortedSet> value = new TreeMap<>(entry.getValue());
                boolean hasDuplicates = false;
                boolean hasSimilars = false;

                for (Map.Entry<Long, Map<String, SortedSet>> entrySec : schemesDataObjects.entrySet()) {
                    long keySec = entrySec.getKey();
                    Map<String, SortedSet> valueSec = new TreeMap<>(entrySec.getValue());
                    if (key != keySec) {

                        // An identical pair sets the duplicate flag and skips the similarity
                        // check, so "similar" is only true when some non-identical scheme falls
                        // within the limits.
                        if (valueSec.toString().equals(value.toString())) {
                            hasDuplicates = true;
                            // an identical scheme needs no similarity check
                            continue;
                        } else {
                            int differencesInPerson = 0;
                            int differencesInPermissions = 0;

                            List<String> permissionKeys = getAllPermissionKeys(value, valueSec);

                            for (int i = 0; i < permissionKeys.size(); i++) {
                                String permissionKey = permissionKeys.get(i);
                                SortedSet persons = (value.get(permissionKey) != null ? value.get(permissionKey) : new TreeSet<>());
                                SortedSet personsSec = (valueSec.get(permissionKey) != null ? valueSec.get(permissionKey) : new TreeSet<>());

                                if (!persons.equals(personsSec)) {
                                    differencesInPermissions++;
                                }

                                if (!permissionKey.equals(ADMIN_PROJECT)) {
                                    Sets.SetView<String> differences = Sets.difference(persons, personsSec);
                                    differencesInPerson += differences.size();

                                    differences = Sets.difference(personsSec, persons);
                                    differencesInPerson += differences.size();

                                }
                                // Same early exit as in the single-scheme comparison: the counters
                                // never decrease.
                                if (differencesInPerson > DIFF_PRIMARY || differencesInPermissions > DIFF_SECONDARY) {
                                    break;
                                }
                            }
                            if (differencesInPerson <= DIFF_PRIMARY && differencesInPermissions <= DIFF_SECONDARY) {
                                hasSimilars = true;
                            }

                        }

                    }

                    // Once both flags are set, further comparisons cannot change this scheme's
                    // entry, so the inner scan stops.
                    if (hasDuplicates && hasSimilars) {
                        break;
                    }
                }

                if (hasDuplicates || hasSimilars) {
                    schemeResponse.put("id", key);
                    schemeResponse.put("duplicate", hasDuplicates);
                    schemeResponse.put("similar", hasSimilars);
                    schemeResponse.put("name", schemesNames.get(key));
                    responseArray.add(schemeResponse);
                }

            }
        }

        endResponse.put("objects", responseArray);
        // The write lock keeps the stored summary from being replaced while another request reads
        // it.
        lock.writeLock().lock();
        try {
            cache.put("responseCache", endResponse);
        } finally {
            lock.writeLock().unlock();
        }
        return endResponse;
    }


    /**
     * Reads every PermissionScheme row through the entity delegator; the condition list is empty,
     * so no row is filtered out. Each scheme with an id gets its name and a map of permission key
     * to a sorted set of grant strings, plus the pseudo key. The three snapshot keys are written
     * together under the write lock only after all schemes are read, so a failure partway leaves
     * the earlier snapshot in place.
     */
    private void generateCache(long callDate) {

        List<EntityExpr> entityExprs = new ArrayList<>();
        Map<Long, Map<String, SortedSet>> schemesDataObjects = new HashMap<>();
        Map<Long, String> schemesNames = new HashMap<>();

        try {
            List<GenericValue> permissionSchemes = ComponentAccessor.getComponent(DelegatorInterface.class).findByAnd("PermissionScheme", entityExprs);
            int nsSize = permissionSchemes.size();
            for (int i = 0; i < nsSize; i++) {
                GenericValue permissionScheme = permissionSchemes.get(i);
                if (permissionScheme.get("id") != null) {
                    // The id is read through its string form, so any numeric representation the
                    // entity returns is accepted.
                    long permissionSchemeId = Long.parseLong(permissionScheme.get("id").toString());
                    schemesNames.put(permissionSchemeId, permissionScheme.get("name").toString());
                    List<GenericValue> permissions = permissionSchemeManager.getEntities(permissionScheme);
                    int pSize = permissions.size();
                    Map<String, SortedSet> permissionData = new HashMap<>();
                    for (int j = 0; j < pSize; j++) {
                        GenericValue permission = permissions.get(j);
                        if (permission.get("permissionKey") != null) {
                            String permissionKey = permission.get("permissionKey").toString();
                            // Grant strings are the holder type, joined to the parameter with "@@"
                            // when the parameter is present and non-empty: type "group" with
                            // parameter "devs" gives "group@@devs", and a null or empty parameter
                            // gives just "group".
                            String objectType = permission.get("type").toString() + ((permission.get("parameter") != null && StringUtils.isNotEmpty(permission.get("parameter").toString())) ? "@@" + permission.get("parameter").toString() : "");

                            SortedSet objectSorted;

                            // Grants of the same permission key accumulate in one sorted set, so
                            // repeated holders collapse into one entry and the string order is
                            // stable for comparisons.
                            if (permissionData.get(permissionKey) != null) {
                                objectSorted = permissionData.get(permissionKey);
                            } else {
                                objectSorted = new TreeSet<>();
                            }

                            objectSorted.add(objectType);

                            permissionData.put(permissionKey, objectSorted);
                        }
                    }
                    // Every scheme receives the pseudo key, so absent or non-"true" attributes
                    // compare as "Disabled" rather than as a missing key.
                    SortedSet objectSorted = new TreeSet<>();
                    Map<String, String> permissionAttributes = permissionSchemeAttributeManager.getAttributes(permissionSchemeId);
                    String enabled = permissionAttributes.get(ADMIN_PROJECT);

                    // Only the value "true", in any letter case, counts as enabled; null, empty
                    // and any other value give "Disabled".
                    if (StringUtils.isNotEmpty(enabled) && enabled.equalsIgnoreCase("true")) {
                        objectSorted.add("Enabled");
                        permissionData.put(ADMIN_PROJECT, objectSorted);
                    } else {
                        objectSorted.add("Disabled");
                        permissionData.put(ADMIN_PROJECT, objectSorted);
                    }

                    schemesDataObjects.put(permissionSchemeId, permissionData);
                }
            }
            lock.writeLock().lock();
            try {
                cache.put("schemesDataObjects", schemesDataObjects);
                cache.put("schemesNames", schemesNames);
                cache.put("callDate", callDate);
            } finally {
                lock.writeLock().unlock();
            }

        } catch (Exception ex) {
            // Failures are only logged, with the stack trace at debug level, and callDate keeps
            // its earlier value, so a later update with a newer time tries the rebuild again.
            if (log.isDebugEnabled()) {
                log.debug(ExceptionUtils.getStackTrace(ex));
            }
            log.warn("Delegator Exception " + ex.getMessage());
        }

    }

    /**
     * Reads the grant-difference limit from the extender configuration; a missing or non-numeric
     * value yields 0, which tolerates no grant difference.
     */
    private int getConfiguration_PRIMARY() {
        int limit = 0;
        try {
            limit = Integer.parseInt(extenderConfiguration.getNumberConfiguration("permissionSchemesGrantedTo"));
        } catch (Exception ignored) {
        }
        return limit;
    }

    /**
     * Reads the permission-difference limit the same way; a missing or non-numeric value also
     * falls back to 0, allowing no differing permission key.
     */
    private int getConfiguration_SECONDARY() {
        int limit = 0;
        try {
            limit = Integer.parseInt(extenderConfiguration.getNumberConfiguration("permissionSchemesPermission"));
        } catch (Exception ignored) {
        }
        return limit;
    }

    /**
     * Returns the union of both maps' keys with no duplicates, in the order the first map yields
     * them followed by keys found only in the second.
     */
    private List<String> getAllPermissionKeys(Map<String, SortedSet> value, Map<String, SortedSet> valueSec) {
        List<String> permissionKeys = new ArrayList<>();
        for (Map.Entry<String, SortedSet> configurations : value.entrySet()) {
            String permissionKey = configurations.getKey();
            if (!permissionKeys.contains(permissionKey)) {
                permissionKeys.add(permissionKey);
            }
        }
        for (Map.Entry<String, SortedSet> configurations : valueSec.entrySet()) {
            String permissionKey = configurations.getKey();
            if (!permissionKeys.contains(permissionKey)) {
                permissionKeys.add(permissionKey);
            }
        }
        return permissionKeys;
    }

    /**
     * Resolves the i18n name key of a registered project permission; for a key that is not
     * registered, such as the pseudo key, it returns an empty string.
     */
    private String getI18nKey(String permissionKey) {
        ProjectPermissionKey projectPermissionKey = new ProjectPermissionKey(permissionKey);
        if (permissionManager.getProjectPermission(projectPermissionKey).isDefined()) {
            return permissionManager.getProjectPermission(projectPermissionKey).get().getNameI18nKey();
        }
        return "";
    }

    /**
     * A null result means no successful rebuild has happened or the entry has expired; the get
     * endpoints use this as their "no data" test.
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
     * Returns the summary stored by the last getFromCache() call, or null when none has been
     * stored or it has expired.
     */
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
