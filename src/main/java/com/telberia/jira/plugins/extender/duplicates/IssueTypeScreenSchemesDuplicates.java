/*
 * Finds issue type screen schemes that are identical ("clones"), partly matching ("similars"), or
 * that use a non-default screen scheme for several issue types ("suggestion"), and serves the
 * results over REST. generateCache reads every scheme once and stores per-scheme signature
 * strings, screen scheme counts and default screen schemes in a shared cache, keyed by scheme id,
 * together with callDate. getFromCache() compares every pair of schemes from those maps and stores
 * the summary under responseCache. getFromCache(id) gives the detail for one scheme. The get and
 * getOne endpoints return nothing useful until update has stored callDate. Every endpoint checks
 * administrator rights and then the license before doing any work.
 */
package com.telberia.jira.plugins.extender.duplicates;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeManager;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeEntity;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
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

@Path("/issueTypeScreenSchemes/duplicates")
public class IssueTypeScreenSchemesDuplicates {

	private final static Logger log = Logger.getLogger(IssueTypeScreenSchemesDuplicates.class);
	
	private final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager;
	private final FieldScreenSchemeManager fieldScreenSchemeManager;
	private final IssueTypeManager issueTypeManager;
    private final ToolsHelper toolsHelper;
	
	/**
	 * Holds the signature maps, itssCounter, itssDefault, callDate and responseCache under fixed
	 * string keys; values are stored as Object and cast back by each reader.
	 */
	private final Cache<String, Object> cache;
	/**
	 * Static, so every instance shares one lock; readers take the read lock around a whole group
	 * of gets and generateCache takes the write lock around its whole group of puts, so a reader
	 * in this JVM never mixes two generations.
	 */
	private static ReadWriteLock lock = new ReentrantReadWriteLock();
	
	public IssueTypeScreenSchemesDuplicates(
			@JiraImport FieldScreenSchemeManager fieldScreenSchemeManager,
			@JiraImport IssueTypeScreenSchemeManager issueTypeScreenSchemeManager,
			@JiraImport IssueTypeManager issueTypeManager,
            @JiraImport CacheManager cacheManager,
            ToolsHelper toolsHelper) {

		this.issueTypeScreenSchemeManager = issueTypeScreenSchemeManager;
                this.toolsHelper = toolsHelper;
                this.fieldScreenSchemeManager = fieldScreenSchemeManager;
                this.issueTypeManager = issueTypeManager;
                
		// The loader is null, so get returns null for absent or expired keys instead of computing
		// them; callers treat a null callDate as "never generated".
		cache = cacheManager.getCache("com.telberia.jira.plugins.extender.duplicates.itssd",
				null,
				new CacheSettingsBuilder()
					.replicateViaCopy()
					.replicateSynchronously()
					.flushable().remote()
					.expireAfterWrite(8, TimeUnit.HOURS)
					.maxEntries(10000)
					.build()
				);
	}
	
	/**
	 * Returns one named cache entry as JSON; any type not matched below falls through to
	 * responseCache. All entries are read under one read lock so they belong to the same
	 * generation.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/test/{type}")
	public Response debug(@PathParam("type") String type, @Context HttpServletRequest request) {
            
                if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
                if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
		
		Map<Long, String> sortedITSSissueTypes;
		Map<Long, String> sortedITSSscreens;
		Map<Long, String> realITSSissueTypes;
		Map<Long, String> realITSSscreens;
                Map<Long, Map<Long, Integer>> itssCounter;
                Map<Long, Long> itssDefault;
		Long callDate;
        Map<String, Object> responseCache;

		lock.readLock().lock();
			
		try {
			sortedITSSissueTypes = (Map<Long, String>) cache.get("sortedITSSissueTypes");
			sortedITSSscreens = (Map<Long, String>) cache.get("sortedITSSscreens");
			realITSSissueTypes = (Map<Long, String>) cache.get("realITSSissueTypes");
			realITSSscreens = (Map<Long, String>) cache.get("realITSSscreens");
                        itssCounter = (Map<Long, Map<Long, Integer>>) cache.get("itssCounter");
                        itssDefault = (Map<Long, Long>) cache.get("itssDefault");
			callDate = (Long) cache.get("callDate");
            responseCache = (Map<String, Object>) cache.get("responseCache");
		}
		
		finally {
			lock.readLock().unlock();
		}
		
                // A key that was never written or has expired yields an OK response with a null
                // entity.
                if (type.equals("sortedITSSissueTypes")) return Response.ok(sortedITSSissueTypes).build();
		else if (type.equals("sortedITSSscreens")) return Response.ok(sortedITSSscreens).build();
		else if (type.equals("realITSSissueTypes")) return Response.ok(realITSSissueTypes).build();
		else if (type.equals("realITSSscreens")) return Response.ok(realITSSscreens).build();
        else if (type.equals("itssCounter")) return Response.ok(itssCounter).build();
        else if (type.equals("itssDefault")) return Response.ok(itssDefault).build();
		else if (type.equals("callDate")) return Response.ok(callDate).build();
		return Response.ok(responseCache).build();
	}

	/**
	 * Thin REST wrapper around the private compareObject that builds the difference table for two
	 * scheme ids.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/compare/{objectOne}/{objectTwo}")
	public Response compareObject(@PathParam("objectOne") Long objectOne, @PathParam("objectTwo") Long objectTwo, @Context HttpServletRequest request) {
		
		if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
		if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
		
		return Response.ok(compareObject(objectOne, objectTwo)).build();
	}
    
	/**
	 * Regenerates the signature maps only when the client's time is newer than the stored
	 * callDate. For example, stored 1000 and time 900 skips generation, but getFromCache() still
	 * recomputes the summary from the existing maps and overwrites responseCache.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/update") 
	public Response updateScreensDuplicates(@QueryParam("time") Long time, @Context HttpServletRequest request) {
        
                if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
                if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
                // A missing time is rejected before the cache is touched, because the comparison
                // below would fail on a null Long.
                if (time == null) return Response.status(Response.Status.BAD_REQUEST).build();
                
                Long callDate = getCallDateFromCache();

                if (callDate == null || callDate < time) {
                    generateCache(time);
                }
                return Response.ok(getFromCache()).build();    
	}
    
    
    /**
     * Serves the stored summary if one exists and is non-empty; otherwise it rebuilds the summary
     * from the maps, which also stores it. Without any generation it returns an empty OK.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/get")
    public Response getAllDuplicates(@QueryParam("time") Long time, @Context HttpServletRequest request) {
        
        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        Long callDate = getCallDateFromCache();
        
        if (callDate == null) {
            return Response.ok().build();
        }
        else if ( getResponseFromCache() == null || getResponseFromCache().isEmpty() ) {
            return Response.ok(getFromCache()).build();
        }
        return Response.ok(getResponseFromCache()).build();
    }
    
    /**
     * Returns the detail for one scheme; an absent callDate or id gives an empty OK. The Long id
     * is unboxed when passed to getFromCache(long).
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/getOne")
    public Response getObjectOnlyOneDuplicates(@QueryParam("id") Long id, @QueryParam("time") Long time, @Context HttpServletRequest request) {
         
         if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
         if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
         
         Long callDate = getCallDateFromCache();
        
         if (callDate == null || id == null) {
            return Response.ok().build();
         }
         return Response.ok(getFromCache(id)).build();
    }

      
    /**
     * Builds a table with one row per issue type whose screen scheme differs between the two
     * schemes, read live from the managers rather than the cache. Each scheme is first flattened
     * to issue type id -> screen scheme id string. A differing issue type gives two rows, one from
     * each loop. For example, if 10001 maps to 1 in scheme one and to 2 in scheme two, the rows
     * are (type, scheme 1, check, error) and (type, scheme 2, error, check).
     */
    private Object compareObject(Long objectOne, Long objectTwo) {
        Map<String, Object> response = new HashMap<>();
        List<String> tableHeaderList = new ArrayList<>();

        IssueTypeScreenScheme schemeOne = issueTypeScreenSchemeManager.getIssueTypeScreenScheme(objectOne);
        IssueTypeScreenScheme schemeTwo = issueTypeScreenSchemeManager.getIssueTypeScreenScheme(objectTwo);

        tableHeaderList.add("Issue Type");
        tableHeaderList.add("Screen Scheme");        
        tableHeaderList.add(schemeOne.getName());
        tableHeaderList.add(schemeTwo.getName());
        response.put("tableHeaders", tableHeaderList);

        ArrayList<ArrayList<String>> rowsArrays = new ArrayList<>();
        Map<String, String> schemeMapOne = new HashMap<>();
        Map<String, String> schemeMapTwo = new HashMap<>();

        // The default entity has a null issue type id, which HashMap accepts as a key.
        for (IssueTypeScreenSchemeEntity issueTypeScreenSchemeEntity : schemeOne.getEntities()) {
            schemeMapOne.put(issueTypeScreenSchemeEntity.getIssueTypeId(), issueTypeScreenSchemeEntity.getFieldScreenSchemeId().toString());
        }
        for (IssueTypeScreenSchemeEntity issueTypeScreenSchemeEntity : schemeTwo.getEntities()) {
            schemeMapTwo.put(issueTypeScreenSchemeEntity.getIssueTypeId(), issueTypeScreenSchemeEntity.getFieldScreenSchemeId().toString());
        }
        // Rows from this loop always read "check" in column three and "error" in column four,
        // because the key comes from schemeMapOne and the value is known to differ.
        for (Map.Entry<String, String> entry : schemeMapOne.entrySet()) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            if (!value.equals(schemeMapTwo.get(key))) {

                ArrayList<String> rowsArray = new ArrayList<>();
                // An unknown issue type becomes a text cell instead of an exception.
                rowsArray.add(issueTypeManager.getIssueType(key) == null ? "Issue type 'ID: "+ key + "' does not exist" : issueTypeManager.getIssueType(key).getName());
                // The id string is parsed back to Long for the name lookup; a missing screen
                // scheme also becomes a text cell.
                rowsArray.add(fieldScreenSchemeManager.getFieldScreenScheme(Long.parseLong(value)) == null ? "Screen Scheme 'ID: "+ value + "' does not exist" : fieldScreenSchemeManager.getFieldScreenScheme(Long.parseLong(value)).getName());
                rowsArray.add(schemeMapOne.get(key) == null ? "error" : "check");
                rowsArray.add(value.equals(schemeMapTwo.get(key)) ? "check" : "error");

                rowsArrays.add(rowsArray);
            }
        }
        // Mirror of the loop above; these rows are always "error" in column three and "check" in
        // column four.
        for (Map.Entry<String, String> entry : schemeMapTwo.entrySet()) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            if (!value.equals(schemeMapOne.get(key))) {
                
                ArrayList<String> rowsArray = new ArrayList<>();
                rowsArray.add(issueTypeManager.getIssueType(key) == null ? "Issue type 'ID: "+ key + "' does not exist" : issueTypeManager.getIssueType(key).getName());
                rowsArray.add(fieldScreenSchemeManager.getFieldScreenScheme(Long.parseLong(value)) == null ? "Screen Scheme 'ID: "+ value + "' does not exist" : fieldScreenSchemeManager.getFieldScreenScheme(Long.parseLong(value)).getName());
                rowsArray.add(value.equals(schemeMapOne.get(key)) ? "check" : "error");
                rowsArray.add(schemeMapTwo.get(key) == null ? "error" : "check");

                rowsArrays.add(rowsArray);
            }
        }
        response.put("tableRows", rowsArrays);
        return response;
    }


    // CACHE FUNCTIONS

    private Map<String, Object> getFromCache(long checkedConfigurationId) {
        // Detail for one scheme: an optional suggestion, plus lists of clone and similar schemes,
        // each entry holding name and id.
        Map<String, Object> response = new HashMap<>();

        Map<Long, String> sortedITSSissueTypes;
        Map<Long, String> sortedITSSscreens;
        Map<Long, String> realITSSissueTypes;
        Map<Long, String> realITSSscreens;
        Map<Long, Map<Long, Integer>> itssCounter;
        Map<Long, Long> itssDefault;

        lock.readLock().lock();

        try {
            sortedITSSissueTypes = (Map<Long, String>) cache.get("sortedITSSissueTypes");
            sortedITSSscreens = (Map<Long, String>) cache.get("sortedITSSscreens");
            realITSSissueTypes = (Map<Long, String>) cache.get("realITSSissueTypes");
            realITSSscreens = (Map<Long, String>) cache.get("realITSSscreens");
            itssCounter = (Map<Long, Map<Long, Integer>>) cache.get("itssCounter");
            itssDefault = (Map<Long, Long>) cache.get("itssDefault");
        }

        finally {
            lock.readLock().unlock();
        }

        // A scheme absent from the last generation, for example one created since, gets an empty
        // map without id or name.
        if (!realITSSissueTypes.containsKey(checkedConfigurationId) || !itssDefault.containsKey(checkedConfigurationId)) {
            return response;
        }

        final long key = checkedConfigurationId;
        final String value = realITSSissueTypes.get(checkedConfigurationId);

        ArrayList<Object> similarList = new ArrayList<>();
        ArrayList<Object> clonesList = new ArrayList<>();

        // A screen scheme is suggested only when it serves at least two entities (count > 1) and
        // is not the default. With counts {5:1, 7:3} and default 5, scheme 7 is suggested; with
        // default 7 nothing is.
        long defaultScreenScheme = itssDefault.get(key);
        int bestScreenSchemeCount = 1;


        for (Map.Entry<Long, Integer> screenSchemeISTT : itssCounter.get(key).entrySet()) {

            // Only the first match in HashMap iteration order is reported, hence the break.
            if (screenSchemeISTT.getValue() > bestScreenSchemeCount && screenSchemeISTT.getKey() != defaultScreenScheme) { //Verify whether the screen scheme is default
                response.put("suggestion", true);
                response.put("suggestionId", screenSchemeISTT.getKey());
                response.put("suggestionName", fieldScreenSchemeManager.getFieldScreenScheme(screenSchemeISTT.getKey()).getName());

                break;
            }
        }


        // Compares the checked scheme against every other scheme. A clone needs the same issue
        // type id sequence and the same screen scheme sequence, both in entity order. A similar
        // scheme has a different issue type sequence but equal sorted issue type sets or equal
        // sorted screen scheme sets. For example, "0,10001," versus "10001,0," with sets "[0,
        // 10001]" on both is similar. An identical issue type sequence with different screen
        // schemes matches neither branch.
        for (Map.Entry<Long, String> entrySec : realITSSissueTypes.entrySet()) {


            final long keySec = entrySec.getKey();
            final String valueSec = entrySec.getValue();
            boolean hasDuplicates = false;
            boolean hasSimilars = false;

            // Skips the checked scheme itself.
            if (key != keySec) {

                if (value.equals(valueSec) && realITSSscreens.get(key).equals(realITSSscreens.get(keySec))) {
                    hasDuplicates = true;
                }

                else if (!value.equals(valueSec) && (sortedITSSissueTypes.get(key).equals(sortedITSSissueTypes.get(keySec))
                                || sortedITSSscreens.get(key).equals(sortedITSSscreens.get(keySec)))) {
                    hasSimilars = true;
                }

                if (hasDuplicates || hasSimilars) {
                    Map<String, Object> configData = new HashMap<>();
                    
                    // The other scheme's name is fetched live, not from the cache.
                    configData.put("name", issueTypeScreenSchemeManager.getIssueTypeScreenScheme(keySec).getName());
                    configData.put("id", keySec);

                    if (hasDuplicates) {
                        clonesList.add(configData);

                    }

                    else similarList.add(configData);
                }    

            }

        }

        // Empty lists are left out, so the client sees the key only when there is at least one
        // match.
        if (!clonesList.isEmpty())
            response.put("clones", clonesList);

        if (!similarList.isEmpty())
            response.put("similars", similarList);

        response.put("id", checkedConfigurationId);
        response.put("name", issueTypeScreenSchemeManager.getIssueTypeScreenScheme(checkedConfigurationId).getName());

        return response;
    }

    /**
     * Summary for all schemes, using the same clone, similar and suggestion rules as the detail
     * method. Only schemes with at least one flag are listed, and the result is written to
     * responseCache.
     */
    private Map<String, Object> getFromCache() {
        Map<String, Object> response = new HashMap<>();

        Map<Long, String> sortedITSSissueTypes;
	Map<Long, String> sortedITSSscreens;
	Map<Long, String> realITSSissueTypes;
	Map<Long, String> realITSSscreens;
        Map<Long, Map<Long, Integer>> itssCounter;
        Map<Long, Long> itssDefault;
		
	lock.readLock().lock();

        try {
            sortedITSSissueTypes = (Map<Long, String>) cache.get("sortedITSSissueTypes");
            sortedITSSscreens = (Map<Long, String>) cache.get("sortedITSSscreens");
            realITSSissueTypes = (Map<Long, String>) cache.get("realITSSissueTypes");
            realITSSscreens = (Map<Long, String>) cache.get("realITSSscreens");
            itssCounter = (Map<Long, Map<Long, Integer>>) cache.get("itssCounter");
            itssDefault = (Map<Long, Long>) cache.get("itssDefault");
        }

        finally {
            lock.readLock().unlock();
        }

        ArrayList<Object> itssResponseArray = new ArrayList<>();

        // Before any generation the maps are null and the summary holds an empty objects list.
        if (realITSSissueTypes != null) {
            for (Map.Entry<Long, String> entry : realITSSissueTypes.entrySet()) {
                Map<String, Object> itssResponse = new HashMap<>();

                final long key = entry.getKey();
                final String value = entry.getValue();

                boolean hasDuplicates = false;
                boolean hasSimilars = false;
                boolean hasRecommendations = false;

                // The unboxing assumes itssDefault and itssCounter carry an entry for every key in
                // realITSSissueTypes; generateCache writes all of these together.
                long defaultScreenSchemes = itssDefault.get(key);
                int bestScreenCount = 1;

                // No break here: only the flag matters, not which screen scheme triggered it.
                for (Map.Entry<Long, Integer> screenSchemesInITSS : itssCounter.get(key).entrySet()) {
                    if (screenSchemesInITSS.getValue() > bestScreenCount && screenSchemesInITSS.getKey() != defaultScreenSchemes) {
                        hasRecommendations = true;
                    }
                }

                for (Map.Entry<Long, String> entrySec : realITSSissueTypes.entrySet()) {

                    final long keySec = entrySec.getKey();
                    final String valueSec = entrySec.getValue();

                    if (key != keySec) {

                        if (value.equals(valueSec) && realITSSscreens.get(key).equals(realITSSscreens.get(keySec))) { //Verify whether the schemes are duplicates or not

                            hasDuplicates = true;
                            // continue only ends the check for this pair; the loop still visits
                            // the remaining schemes, so a scheme can be both duplicate and
                            // similar.
                            continue;

                        }

                        else if (!value.equals(valueSec) && (sortedITSSissueTypes.get(key).equals(sortedITSSissueTypes.get(keySec)) || sortedITSSscreens.get(key).equals(sortedITSSscreens.get(keySec)))) { //Verify whether the schemes are similar
                            hasSimilars = true;
                        }

                    }
                }

                if (hasDuplicates || hasSimilars || hasRecommendations) { // no need to store schemes which have no duplicates or similars
                    itssResponse.put("id", key);
                    itssResponse.put("duplicate", hasDuplicates);
                    itssResponse.put("similar", hasSimilars);
                    itssResponse.put("suggestion", hasRecommendations);
                    itssResponse.put("name", issueTypeScreenSchemeManager.getIssueTypeScreenScheme(key).getName());

                    itssResponseArray.add(itssResponse);
                }
            }
        }

    	response.put("objects", itssResponseArray);


        // The write lock is taken after the read lock is released, so the stored summary reflects
        // the maps read earlier, even if a generation ran in between.
        lock.writeLock().lock();
		
        try {
            cache.put("responseCache", response);
        }

        finally {
            lock.writeLock().unlock();
        }

        return response;
    }

    /**
     * Rebuilds every per-scheme map from the live schemes and stores them with callDate;
     * responseCache is not touched here. For entities default->5, 10001->5 and 10002->7 it gives
     * sorted types "[0, 10001, 10002]", sorted screens "[5, 7]", counter {5:2, 7:1}, default 5,
     * and the real strings in entity order.
     */
    private void generateCache(Long callDate) {
        Map<Long, String> sortedITSSissueTypes = new HashMap<>();
        Map<Long, String> sortedITSSscreens = new HashMap<>();
        Map<Long, String> realITSSissueTypes = new HashMap<>();
        Map<Long, String> realITSSscreens = new HashMap<>();
        Map<Long, Map<Long, Integer>> itssCounter = new HashMap<>();
        Map<Long, Long> itssDefault = new HashMap<>();
        
        for (IssueTypeScreenScheme issueTypeScreenScheme : issueTypeScreenSchemeManager.getIssueTypeScreenSchemes()) {
            final Long itssId = issueTypeScreenScheme.getId();

            // The issue type set is a TreeSet of strings, so it sorts by text ("10000" comes
            // before "9"); the screen scheme set sorts numerically. Both sets drop repeats.
            SortedSet<String> sortedITSSissueTypesWod = new TreeSet<>();
            SortedSet<Long> sortedITSSscreensWod = new TreeSet<>();
            StringBuilder realITSSissueTypesArray = new StringBuilder();
            StringBuilder realITSSscreensArray = new StringBuilder();
            Map<Long, Integer> itssCounterSSmap = new HashMap<>();
            // Stays 0 when the scheme has no default entity.
            long screenSchemeDefault = 0;

            for (IssueTypeScreenSchemeEntity issueTypeScreenSchemeEntity : issueTypeScreenScheme.getEntities()) { 

                String issueTypeId = issueTypeScreenSchemeEntity.getIssueTypeId();

                // The default entity has no issue type id; "0" stands in for it so it can be
                // sorted, joined and recognised as the default below.
                if (issueTypeId == null) {
                    issueTypeId = "0";
                }
                long screenSchemeId = issueTypeScreenSchemeEntity.getFieldScreenSchemeId();

                sortedITSSissueTypesWod.add(issueTypeId);
                sortedITSSscreensWod.add(screenSchemeId);

            // search for the most popular screen scheme

                if (itssCounterSSmap.get(screenSchemeId) == null) {
                    itssCounterSSmap.put(screenSchemeId, 1);
                }
                else {
                    itssCounterSSmap.put(screenSchemeId, itssCounterSSmap.get(screenSchemeId) + 1);
                }
            // choose the default screen scheme
                if (issueTypeId.equals("0")) {
                    screenSchemeDefault = screenSchemeId;
                }
                // The trailing comma after each id keeps the concatenation unambiguous, so "1,23,"
                // and "12,3," stay distinct.
                realITSSissueTypesArray.append(issueTypeId).append(',');
                realITSSscreensArray.append(screenSchemeId).append(',');

            }

            sortedITSSissueTypes.put(itssId, sortedITSSissueTypesWod.toString());
            sortedITSSscreens.put(itssId, sortedITSSscreensWod.toString());
            realITSSissueTypes.put(itssId, realITSSissueTypesArray.toString());
            realITSSscreens.put(itssId, realITSSscreensArray.toString());

            itssDefault.put(itssId, screenSchemeDefault);
            itssCounter.put(itssId, itssCounterSSmap);
        }
        // All seven entries are written under one write lock, so local readers see either the old
        // or the new generation in full.
        lock.writeLock().lock();

        try {
            cache.put("sortedITSSissueTypes", sortedITSSissueTypes);
            cache.put("sortedITSSscreens", sortedITSSscreens);
            cache.put("realITSSissueTypes", realITSSissueTypes);
            cache.put("realITSSscreens", realITSSscreens);
            cache.put("itssDefault", itssDefault);
            cache.put("itssCounter", itssCounter);
            cache.put("callDate", callDate);
        }

        finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Reads callDate under the read lock; null means no generation exists or it has expired.
     */
    private Long getCallDateFromCache() {
        Long callDate;
        lock.readLock().lock();
        try {
            callDate = (Long) cache.get("callDate");
        }
        finally {
            lock.readLock().unlock();
        }
        return callDate;
    }

    /**
     * Reads the stored summary under the read lock; null until getFromCache() has run at least
     * once.
     */
    private Map<String, Object> getResponseFromCache() {
        Map<String, Object> response;
        lock.readLock().lock();
        try {
            response = (Map<String, Object>) cache.get("responseCache");
        }
        finally {
            lock.readLock().unlock();
        }
        return response;
    }

}
