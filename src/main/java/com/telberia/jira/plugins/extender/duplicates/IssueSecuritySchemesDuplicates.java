/*
 * Exposes Jira-administrator REST endpoints that find issue security schemes that are identical or
 * close to identical, and compares any two schemes side by side. A POST to /update snapshots every
 * scheme through generateCache into a map from level name to a sorted set of "type_parameter"
 * grant strings, along with scheme names and the caller's timestamp. getFromCache() then compares
 * every pair of schemes and stores the flagged list as "responseCache" for /get, while
 * getFromCache(id) compares one scheme against the rest for /getOne. All of these share one cache,
 * and a static read-write lock guards it, so /get and /getOne return nothing until /update has
 * run.
 */
package com.telberia.jira.plugins.extender.duplicates;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelPermission;
import com.atlassian.jira.issue.security.IssueSecurityLevelScheme;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.google.common.collect.Sets;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;
import com.telberia.jira.plugins.extender.helper.TextHelper;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.ArrayList;
import java.util.Collection;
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

import org.apache.log4j.Logger;

@Path("/issueSecuritySchemes/duplicates")
public class IssueSecuritySchemesDuplicates {

    private static final Logger log = Logger.getLogger(IssueSecuritySchemesDuplicates.class);
    private final IssueSecurityLevelManager	issueSecurityLevelManager;
    private final IssueSecuritySchemeManager issueSecuritySchemeManager;
    private final ToolsHelper toolsHelper;
    private final ExtenderConfiguration extenderConfiguration;
    private final TextHelper textHelper;
    /**
     * Holds four keys: "allIssSorted" (scheme id to level name to grant set), "schemesNames",
     * "callDate" and "responseCache"; a missing or expired key reads back as null.
     */
    private final Cache<String, Object> cache;
    /**
     * Static, so every instance of this resource shares it; the write lock lets generateCache
     * replace its three keys as one group, and the read lock keeps readers from seeing a mix of
     * two snapshots.
     */
    private static ReadWriteLock lock = new ReentrantReadWriteLock();

    public IssueSecuritySchemesDuplicates(@JiraImport CacheManager cacheManager,
                                          @JiraImport IssueSecurityLevelManager issueSecurityLevelManager,
                                          @JiraImport IssueSecuritySchemeManager issueSecuritySchemeManager,
                                          ExtenderConfiguration extenderConfiguration,
                                          ToolsHelper toolsHelper,
                                          TextHelper textHelper) {
        this.issueSecurityLevelManager = issueSecurityLevelManager;
        this.issueSecuritySchemeManager = issueSecuritySchemeManager;
        this.toolsHelper = toolsHelper;
        this.textHelper = textHelper;
        this.extenderConfiguration = extenderConfiguration;

        // The null loader means get never computes values and returns null for absent keys;
        // entries expire a number of hours after being written, with the hours taken from
        // ToolsHelper when the resource is built.
        this.cache = cacheManager.getCache(
                "com.telberia.jira.plugins.extender.duplicates.issd",
                null,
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

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/test/{type}")
    public Response debug(@PathParam("type") String type, @Context HttpServletRequest request) {
        // Each endpoint checks administrator rights first and the licence second, returning the
        // helper's error response on failure.
        if(!toolsHelper.isJiraAdministrator()) { return toolsHelper.permissionViolation(); }
        if(!toolsHelper.isLicenseIsValid()) { return toolsHelper.licenseIsInvalid(); }
        Map<Long, Map<String, SortedSet>> allIssSorted;
        Map<Long, String> schemesNames;
        Long callDate;
        Map<String, Object> responseCache;

        lock.readLock().lock();
        try {
            allIssSorted = (Map<Long, Map<String, SortedSet>>) cache.get("allIssSorted");
            schemesNames = (Map<Long, String>) cache.get("schemesNames");
            callDate = (Long) cache.get("callDate");
            responseCache = (Map<String, Object>) cache.get("responseCache");
        } finally {
            lock.readLock().unlock();
        }
        // Any type other than the three named ones, including "responseCache", returns the last
        // stored pairwise result.
        if(type.equals("allIssSorted")) return Response.ok(allIssSorted).build();
        if(type.equals("schemesNames")) return Response.ok(schemesNames).build();
        if(type.equals("callDate")) return Response.ok(callDate).build();
        return Response.ok(responseCache).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/compare/{objectOne}/{objectTwo}")
    public Response compareObject(@PathParam("objectOne") Long objectOne,
                                       @PathParam("objectTwo") Long objectTwo,
                                       @Context HttpServletRequest request) {
        if(!toolsHelper.isJiraAdministrator()) { return toolsHelper.permissionViolation(); }
        if(!toolsHelper.isLicenseIsValid()) { return toolsHelper.licenseIsInvalid(); }
        // Delegates to the private overload, which reads scheme data directly from the managers
        // rather than from the snapshot, so it works even before /update has run.
        return Response.ok(compareObject(objectOne, objectTwo)).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/update")
    public Response updateDuplicates(@QueryParam("time") Long time,
                                  @Context HttpServletRequest request) {
        if(!toolsHelper.isJiraAdministrator()) { return toolsHelper.permissionViolation(); }
        if(!toolsHelper.isLicenseIsValid()) { return toolsHelper.licenseIsInvalid(); }
        // A missing time parameter gives 400, because it is what decides whether the snapshot is
        // stale.
        if(time == null) { return Response.status(Response.Status.BAD_REQUEST).build(); }
        Long callDate = getCallDateFromCache();
        // Rebuilds only when there is no snapshot or the caller's time is newer; e.g. cached 1000
        // with time 1500 rebuilds, time 900 reuses it. The pairwise result is recomputed and
        // stored in either case.
        if(callDate == null || callDate < time) {
            generateCache(time);
        }
        return Response.ok(getFromCache()).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/get")
    public Response getAllDuplicates(@QueryParam("time") Long time,
                                     @Context HttpServletRequest request) {
        if(!toolsHelper.isJiraAdministrator()) { return toolsHelper.permissionViolation(); }
        if(!toolsHelper.isLicenseIsValid()) { return toolsHelper.licenseIsInvalid(); }
        // Without a snapshot the reply is 200 with no body, which tells the client to call /update
        // first.
        if(getCallDateFromCache() == null) {
            return Response.ok().build();
        }
        // Falls back to computing the pairwise result when none is stored, which also stores it
        // for later calls.
        if(getResponseFromCache() == null || getResponseFromCache().isEmpty()) {
            return Response.ok(getFromCache()).build();
        }
        return Response.ok(getResponseFromCache()).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/getOne")
    public Response getObjectOnlyOneDuplicates(@QueryParam("id") Long id,
                                               @QueryParam("time") Long time,
                                  @Context HttpServletRequest request) {
        if(!toolsHelper.isJiraAdministrator()) { return toolsHelper.permissionViolation(); }
        if(!toolsHelper.isLicenseIsValid()) { return toolsHelper.licenseIsInvalid(); }
        // A missing id or missing snapshot gives an empty 200 instead of an error.
        if(getCallDateFromCache() == null || id == null) {
            return Response.ok().build();
        }

        return Response.ok(getFromCache(id)).build();
    }

    /**
     * Builds two tables for two schemes. The first is one row of four check/error flags covering
     * level count, level names, distinct grant count and grant contents. The second has a row for
     * each grant held by only one of the schemes.
     */
    private Object compareObject(Long objectOne, Long objectTwo) {
        Map<String, Object> response = new HashMap<>();

        List<String> tableHeaderList = new ArrayList<>();
        tableHeaderList.add("Same Sec. Levels numbers");
        tableHeaderList.add("Same Sec. Levels names");
        tableHeaderList.add("Same 'Granted To' in Sec. Levels");
        tableHeaderList.add("Same 'Granted To' numbers");
        response.put("tableHeaders", tableHeaderList);

        IssueSecurityLevelScheme issOne = issueSecuritySchemeManager.getIssueSecurityLevelScheme(objectOne);
        IssueSecurityLevelScheme issTwo = issueSecuritySchemeManager.getIssueSecurityLevelScheme(objectTwo);

        // Grants are pooled across all levels of a scheme into one set, so a grant held by two
        // levels counts once, and moving a grant from one level to another does not show as a
        // difference.
        SortedSet securityLevelsNamesOne = new TreeSet();
        SortedSet securityLevelsNamesTwo = new TreeSet();
        SortedSet securityLevelsOne = new TreeSet();
        SortedSet securityLevelsTwo = new TreeSet();

        for(IssueSecurityLevel securityLevel : issueSecurityLevelManager.getIssueSecurityLevels(issOne.getId())) {
            securityLevelsNamesOne.add(securityLevel.getName());
            List<IssueSecurityLevelPermission> levels = issueSecuritySchemeManager.getPermissionsBySecurityLevel(securityLevel.getId());
            for (IssueSecurityLevelPermission issueSecurityLevelPermission : levels) {
                // The "@@" separator is the format that TextHelper.getIssueSecurityPropertyText
                // later turns into display text.
                securityLevelsOne.add(issueSecurityLevelPermission.getType() + "@@" + issueSecurityLevelPermission.getParameter());
            }
        }
        for(IssueSecurityLevel securityLevel : issueSecurityLevelManager.getIssueSecurityLevels(issTwo.getId())) {
            securityLevelsNamesTwo.add(securityLevel.getName());
            List<IssueSecurityLevelPermission> levels = issueSecuritySchemeManager.getPermissionsBySecurityLevel(securityLevel.getId());
            for (IssueSecurityLevelPermission issueSecurityLevelPermission : levels) {
                securityLevelsTwo.add(issueSecurityLevelPermission.getType() + "@@" + issueSecurityLevelPermission.getParameter());
            }
        }
        ArrayList<ArrayList<String>> rowsArrays = new ArrayList<>();
        ArrayList<String> rowsArray = new ArrayList<>();
        // TreeSet keeps the elements sorted, so the string forms match exactly when the contents
        // match; e.g. levels {Internal, Public} against {Internal} gives error for both the count
        // and the names.
        rowsArray.add((securityLevelsNamesOne.size() == securityLevelsNamesTwo.size())? "check" : "error");
        rowsArray.add((securityLevelsNamesOne.toString().equals(securityLevelsNamesTwo.toString()))? "check" : "error");
        rowsArray.add((securityLevelsOne.toString().equals(securityLevelsTwo.toString()))? "check" : "error");
        rowsArray.add((securityLevelsOne.size() == securityLevelsTwo.size())? "check" : "error");
        rowsArrays.add(rowsArray);
        response.put("tableRows", rowsArrays);

        Map<Long, String> schemesNames;
        lock.readLock().lock();
        try {
            schemesNames = (Map<Long, String>) cache.get("schemesNames");
        } finally {
            lock.readLock().unlock();
        }
        tableHeaderList = new ArrayList<>();
        tableHeaderList.add("'Granted To'");
        // Uses the snapshot's name when a snapshot exists, otherwise the scheme's current name.
        tableHeaderList.add(schemesNames != null ? schemesNames.get(objectOne) : issOne.getName());
        tableHeaderList.add(schemesNames != null ? schemesNames.get(objectTwo) : issTwo.getName());
        rowsArrays = new ArrayList<>();

        // A grant found only in the first scheme gives a row with check under the first scheme and
        // error under the second; the loop below handles the reverse case.
        Sets.SetView<String> differences = Sets.difference(securityLevelsOne, securityLevelsTwo);

        if(differences.size() > 0) {
            for(String field : differences) {
                rowsArray = new ArrayList<>();
                rowsArray.add(textHelper.getIssueSecurityPropertyText(field));
                rowsArray.add("check");
                rowsArray.add("error");
                rowsArrays.add(rowsArray);
            }
        }
        differences = Sets.difference(securityLevelsTwo, securityLevelsOne);
        if(differences.size() > 0) {
            for(String field : differences) {
                rowsArray = new ArrayList<>();
                rowsArray.add(textHelper.getIssueSecurityPropertyText(field));
                rowsArray.add("error");
                rowsArray.add("check");
                rowsArrays.add(rowsArray);
            }
        }

        // The second table is added only when at least one grant differs, so identical grant sets
        // leave out both of its keys.
        if(!rowsArrays.isEmpty()) {
            response.put("tableHeadersTwo", tableHeaderList);
            response.put("tableRowsTwo", rowsArrays);
        }
        return response;
    }

    /**
     * Returns {"id", "name"} plus "clones" (other schemes whose snapshot is identical) and
     * "similars" (other schemes within both difference limits); each other scheme lands in at most
     * one list. Expects a snapshot that contains the given id.
     */
    private Map<String, Object> getFromCache(long checkedConfigurationId) {
        Map<String, Object> response = new HashMap<>();

        Map<Long, Map<String, SortedSet>> allIssSorted;
        Map<Long, String> schemesNames;
        lock.readLock().lock();
        try {
            allIssSorted = (Map<Long, Map<String, SortedSet>>) cache.get("allIssSorted");
            schemesNames = (Map<Long, String>) cache.get("schemesNames");
        } finally {
            lock.readLock().unlock();
        }

        int DIFF_PRIMARY = getConfiguration_PRIMARY();
        int DIFF_SECONDARY = getConfiguration_SECONDARY();


        long key = checkedConfigurationId;
        // Copying into a TreeMap orders the levels by name, so the toString comparisons below do
        // not depend on HashMap iteration order.
        Map<String, SortedSet> value = new TreeMap<>(allIssSorted.get(checkedConfigurationId));

        ArrayList<Object> similarList = new ArrayList<>();
        ArrayList<Object> clonesList = new ArrayList<>();

        for(Map.Entry<Long, Map<String, SortedSet>> entrySec : allIssSorted.entrySet()) {
            long keySec = entrySec.getKey();
            Map<String, SortedSet> valueSec = new TreeMap<>(entrySec.getValue());
            boolean hasDuplicates = false;
            boolean hasSimilars = false;
            if(key != keySec) {
                // Equal string forms mean the same level names and the same grants in every level,
                // which marks a clone; otherwise the differences are counted.
                if (!valueSec.toString().equals(value.toString())) {
                    int differencesInPermission = 0;
                    int differencesInLevel = 0;
                    // Levels present in only one scheme are compared against an empty set, so all
                    // their grants count as differences.
                    List<String> permissionKeys = getAllPermissionKeys(value, valueSec);
                    for (int i = 0; i < permissionKeys.size(); i++) {
                        final String eventId = permissionKeys.get(i);
                        SortedSet persons = value.get(eventId) != null ? value.get(eventId) : new TreeSet();
                        SortedSet personsSec = valueSec.get(eventId) != null ? valueSec.get(eventId) : new TreeSet();

                        // differencesInLevel counts levels whose grant sets differ, and
                        // differencesInPermission adds the size of the symmetric difference. E.g.
                        // level X with {u1,u2} against {u1,u3} adds 1 level and 2 grants.
                        if (!persons.equals(personsSec)) {
                            differencesInLevel++;
                        }

                        Sets.SetView<String> differences = Sets.difference(persons, personsSec);
                        differencesInPermission += differences.size();
                        differences = Sets.difference(personsSec, persons);
                        differencesInPermission += differences.size();

                        // Stops as soon as either limit is passed, since the scheme can no longer
                        // qualify; the check after the loop then fails.
                        if (differencesInPermission > DIFF_PRIMARY || differencesInLevel > DIFF_SECONDARY) {
                            break;
                        }
                    }
                    // Both limits are inclusive: with the default of 10, a scheme with 10
                    // differing grants over 10 levels still counts as similar.
                    if (differencesInPermission <= DIFF_PRIMARY && differencesInLevel <= DIFF_SECONDARY) {
                        hasSimilars = true;
                    }
                } else {
                    hasDuplicates = true;
                }

                if(hasDuplicates || hasSimilars) {
                    Map<String, Object> configData = new HashMap<>();
                    configData.put("name", schemesNames.get(keySec));
                    configData.put("id", keySec);
                    if(hasDuplicates) {
                        clonesList.add(configData);
                    } else {
                        similarList.add(configData);
                    }
                }
            }
        }

        // Empty lists are left out of the response rather than sent as empty arrays.
        if(!clonesList.isEmpty()) {
            response.put("clones", clonesList);
        }
        if(!similarList.isEmpty()) {
            response.put("similars", similarList);
        }

        response.put("id", checkedConfigurationId);
        response.put("name", schemesNames.get(key));
        return response;
    }

    /**
     * Compares every scheme with every other scheme in the snapshot, so the work grows with the
     * square of the scheme count. Each scheme that has at least one duplicate or similar partner
     * is listed under "objects" with both flags, and the result is then stored as "responseCache".
     */
    private Map<String, Object> getFromCache() {
        Map<String, Object> endResponse = new HashMap<>();
        ArrayList<Object> responseArray = new ArrayList<>();
        Map<Long, Map<String, SortedSet>> allIssSorted;
        Map<Long, String> schemesNames;
        lock.readLock().lock();
        try {
            allIssSorted = (Map<Long, Map<String, SortedSet>>) cache.get("allIssSorted");
            schemesNames = (Map<Long, String>) cache.get("schemesNames");
        } finally {
            lock.readLock().unlock();
        }

        int DIFF_PRIMARY = getConfiguration_PRIMARY();
        int DIFF_SECONDARY = getConfiguration_SECONDARY();

        // With no snapshot, an empty map is returned and nothing is stored.
        if(allIssSorted == null)  {
            return endResponse;
        }

        for(Map.Entry<Long, Map<String, SortedSet>> entry : allIssSorted.entrySet()) {
            Map<String, Object> schemeResponse = new HashMap<>();
            long key = entry.getKey();
            Map<String, SortedSet> value = new TreeMap<>(entry.getValue());
            boolean hasDuplicates = false;
            boolean hasSimilars = false;
            if(allIssSorted != null) {
                for (Map.Entry<Long, Map<String, SortedSet>> entrySec : allIssSorted.entrySet()) {
                    long keySec = entrySec.getKey();
                    Map<String, SortedSet> valueSec = new TreeMap<>(entrySec.getValue());

                    if(key != keySec) {
                        if (valueSec.toString().equals(value.toString())) {
                            hasDuplicates = true;
                            // A duplicate pair skips the similarity count, so an exact copy never
                            // also sets the similar flag.
                            continue;
                        } else {
                            int differencesInPermission = 0;
                            int differencesInLevel = 0;
                            List<String> permissionKeys = getAllPermissionKeys(value, valueSec);
                            for(int i = 0; i < permissionKeys.size(); i++) {
                                String permission = permissionKeys.get(i);
                                SortedSet persons = value.get(permission) != null? value.get(permission) : new TreeSet();
                                SortedSet personsSec = valueSec.get(permission) != null? valueSec.get(permission) : new TreeSet();

                                if(!persons.equals(personsSec)) {
                                    differencesInLevel++;
                                }

                                Sets.SetView<String> differences = Sets.difference(persons, personsSec);
                                differencesInPermission += differences.size();
                                differences = Sets.difference(personsSec, persons);
                                differencesInPermission += differences.size();

                                if (differencesInPermission > DIFF_PRIMARY || differencesInLevel > DIFF_SECONDARY) {
                                    break;
                                }
                            }
                            if (differencesInPermission <= DIFF_PRIMARY && differencesInLevel <= DIFF_SECONDARY) {
                                hasSimilars = true;
                            }
                        }
                    }
                    // Once both flags are set, no other partner can change this scheme's entry, so
                    // the inner loop ends.
                    if(hasDuplicates && hasSimilars) {
                        break;
                    }
                }
            }
            // Schemes with no duplicate and no similar partner are left out entirely.
            if(hasDuplicates || hasSimilars) {
                schemeResponse.put("id", key);
                schemeResponse.put("duplicate", hasDuplicates);
                schemeResponse.put("similar", hasSimilars);
                schemeResponse.put("name", schemesNames.get(key));
                responseArray.add(schemeResponse);
            }
        }
        endResponse.put("objects", responseArray);

        // Overwrites the earlier result, so /get serves this pairwise list until the next
        // computation.
        lock.writeLock().lock();
        try {
            cache.put("responseCache", endResponse);
        } finally {
            lock.writeLock().unlock();
        }

        return endResponse;
    }

    /**
     * Reads every scheme, its levels and each level's grants, and builds the maps outside the lock
     * so readers are blocked only while the three keys are written. callDate is the
     * client-supplied time, not the server clock.
     */
    private void generateCache(long callDate) {
        Map<Long, Map<String, SortedSet>> allIssSorted = new HashMap<>();
        Map<Long, String> schemesNames = new HashMap<>();
        Collection<IssueSecurityLevelScheme> secSchemes = issueSecuritySchemeManager.getIssueSecurityLevelSchemes();

        for (IssueSecurityLevelScheme issueSecurityLevelScheme : secSchemes) {
            Long schemeId = issueSecurityLevelScheme.getId();
            Map<String, SortedSet> securityLevelsMap = new HashMap<>();
            for (IssueSecurityLevel securityLevel : issueSecurityLevelManager.getIssueSecurityLevels(schemeId)) {
                SortedSet levelsDetails = new TreeSet();
                List<IssueSecurityLevelPermission> levels = issueSecuritySchemeManager.getPermissionsBySecurityLevel(securityLevel.getId());
                for (IssueSecurityLevelPermission issueSecurityLevelPermission : levels) {
                    // The "_" separator differs from the "@@" used in compareObject; these strings
                    // are only compared with each other and are never passed to TextHelper.
                    levelsDetails.add(issueSecurityLevelPermission.getType() + "_" + issueSecurityLevelPermission.getParameter());
                }
                // Levels are keyed by name, so if two levels in one scheme share a name, the later
                // one replaces the earlier one.
                securityLevelsMap.put(securityLevel.getName(), levelsDetails);
            }
            allIssSorted.put(schemeId, securityLevelsMap);
            schemesNames.put(schemeId, issueSecurityLevelScheme.getName());
        }

        lock.writeLock().lock();
        try {
            cache.put("allIssSorted", allIssSorted);
            cache.put("schemesNames", schemesNames);
            cache.put("callDate", callDate);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns the union of level names, first map's keys first, with no repeats; keys found only
     * in the second map are appended after them.
     */
    private List<String> getAllPermissionKeys(Map<String, SortedSet> value, Map<String, SortedSet> valueSec) {
        List<String> permissionKeys = new ArrayList<>();
        for(Map.Entry<String, SortedSet> configurations : value.entrySet()) {
            String permissionKey = configurations.getKey();
            if(!permissionKeys.contains(permissionKey)) {
                permissionKeys.add(permissionKey);
            }
        }
        for(Map.Entry<String, SortedSet> configurations : valueSec.entrySet()) {
            String permissionKey = configurations.getKey();
            if(!permissionKeys.contains(permissionKey)) {
                permissionKeys.add(permissionKey);
            }
        }
        return permissionKeys;
    }

    /**
     * Limit on the total number of differing grants; falls back to 10 when the setting is missing
     * or is not an integer, because any exception is swallowed.
     */
    private int getConfiguration_PRIMARY() {
        int limit = 10;
        try {
            limit = Integer.parseInt(extenderConfiguration.getNumberConfiguration("issueSecuritySchemesGrantedTo"));
        } catch (Exception ignored) {}
        return limit;
    }

    /**
     * Limit on the number of levels whose grants differ, with the same fallback to 10.
     */
    private int getConfiguration_SECONDARY() {
        int limit = 10;
        try {
            limit = Integer.parseInt(extenderConfiguration.getNumberConfiguration("issueSecuritySchemesSecurityLevel"));
        } catch (Exception ignored) {}
        return limit;
    }

    /**
     * The read lock keeps this read from overlapping a generateCache write.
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
     * Returns null when no pairwise result has been stored or it has expired.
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
