/*
 * REST endpoints for administrators to list and delete saved Jira filters. Each listing endpoint
 * gathers a collection (every filter, filters owned by inactive users, or one user's filters),
 * then pages it with a startAt/maxResults window. getSearchFilterMap turns each filter into id,
 * name, description, query and optional permissions, and the page goes out in a FilterResponse
 * with the unpaged total. Deletion takes a JSON body listing filter ids and reports which ids were
 * deleted and which were skipped. Every endpoint first checks administrator rights and then the
 * license.
 */
package com.telberia.jira.plugins.extender.filter;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.collect.EnclosedIterable;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/filter")
public class FilterRestApi {

    private static final Logger log = Logger.getLogger(FilterRestApi.class);

    private final ToolsHelper toolsHelper;
    private final UserManager userManager;
    private final SearchRequestManager searchRequestManager;

    public FilterRestApi(final ToolsHelper toolsHelper,
                         @JiraImport UserManager userManager,
                         @JiraImport SearchRequestManager searchRequestManager) {
        this.userManager = userManager;
        this.searchRequestManager = searchRequestManager;
        this.toolsHelper = toolsHelper;
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/delete")
    public Response delete(final String filters,
                           @Context HttpServletRequest request) throws JSONException {
        log.debug("FilterRestApi - delete");
        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        Map<String, Object> response = new HashMap<String, Object>();
        ArrayList<String> filterDeleted = new ArrayList<>();
        ArrayList<String> filterSkipped = new ArrayList<>();
        // A malformed body or a missing "filters" array throws JSONException, and a non-numeric id
        // throws NumberFormatException; ids before the failing element stay deleted.
        JSONObject jsonObject = new JSONObject(filters);
        JSONArray jsonArray = jsonObject.getJSONArray("filters");
        for (int i = 0; i < jsonArray.length(); i++) {
            Long searchId = Long.parseLong(jsonArray.get(i).toString());
            SearchRequest searchRequest = searchRequestManager.getSearchRequestById(searchId);
            // Ids with no matching filter are collected as skipped rather than failing the whole
            // request.
            if (searchRequest != null) {
                searchRequestManager.delete(searchId);
                filterDeleted.add(searchId.toString());
            } else {
                filterSkipped.add(searchId.toString());
            }
        }
        response.put("filterDeleted", filterDeleted);
        // "filterDeleted" is always returned, while "filterSkipped" appears only when at least one
        // id was not found.
        if (!filterSkipped.isEmpty()) {
            response.put("filterSkipped", filterSkipped);
        }
        return Response.ok(response).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/all")
    public Response getAllFilters(@QueryParam("permissions") final boolean permissions,
                                  @QueryParam("startAt") final int startAt,
                                  @QueryParam("maxResults") final int maxResults,
                                  @Context HttpServletRequest request) {
        log.debug("FilterRestApi - getAllFilters");
        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        EnclosedIterable<SearchRequest> enclosedIterable = searchRequestManager.getAll();
        ArrayList<Map<String, Object>> arrayList = new ArrayList<>();
        int total = 0;
        // All filters are loaded into a list; total counts the whole list, not just the returned
        // page.
        List<SearchRequest> searchRequestCollection = EnclosedIterable.Functions.toList(enclosedIterable);
        total = searchRequestCollection.size();
        int iterator = 0;
        int maxResultsFixed = maxResults;
        // An omitted maxResults arrives as 0 (the JAX-RS default for an int) and is treated as
        // 1000; startAt likewise defaults to 0.
        if (maxResultsFixed == 0) maxResultsFixed = 1000;
        if (log.isDebugEnabled()) {
            log.debug("FilterRestApi - startAt:" + startAt);
            log.debug("FilterRestApi - maxResults:" + maxResultsFixed);
            log.debug("FilterRestApi - show: " + maxResultsFixed);
        }
        for (SearchRequest searchRequest : searchRequestCollection) {
            // Keeps zero-based positions startAt to startAt+maxResults-1, e.g. startAt 20 and
            // maxResults 10 return items 20–29; the loop still walks the full list, and if
            // startAt+maxResults overflows int, nothing matches.
            if (startAt <= iterator && iterator < startAt + maxResultsFixed) {
                arrayList.add(getSearchFilterMap(searchRequest, permissions));
            }
            iterator++;
        }
        return Response.ok(new FilterResponse(total, startAt, maxResultsFixed, null, arrayList)).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/inactiveUsers")
    public Response getFilterForAllInactiveUsers(@QueryParam("permissions") final boolean permissions,
                                                 @QueryParam("startAt") final int startAt,
                                                 @QueryParam("maxResults") final int maxResults,
                                                 @Context HttpServletRequest request) {
        log.debug("FilterRestApi - getFilterForUser");
        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        int total = 0;
        int iterator = 0;
        int maxResultsFixed = maxResults;
        if (maxResultsFixed == 0) maxResultsFixed = 1000;
        Collection<SearchRequest> searchRequestCollection = new ArrayList<>();
        // Filters from every inactive user are concatenated in the order the users are returned,
        // so paging runs over the combined list.
        for (ApplicationUser applicationUser : toolsHelper.getAllInactiveUsers()) {
            searchRequestCollection.addAll(searchRequestManager.getAllOwnedSearchRequests(applicationUser));
        }
        total = searchRequestCollection.size();
        ArrayList<Map<String, Object>> arrayList = new ArrayList<>();
        if (log.isDebugEnabled()) {
            log.debug("FilterRestApi - startAt:" + startAt);
            log.debug("FilterRestApi - maxResults:" + maxResultsFixed);
            log.debug("FilterRestApi - show: " + maxResultsFixed);
        }
        for (SearchRequest searchRequest : searchRequestCollection) {
            if (startAt <= iterator && iterator < startAt + maxResultsFixed)
                arrayList.add(getSearchFilterMap(searchRequest, permissions));
            iterator++;
        }

        return Response.ok(new FilterResponse(total, startAt, maxResultsFixed, null, arrayList)).build();

    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/user/{userName}")
    public Response getFilterForUser(@QueryParam("permissions") final boolean permissions,
                                     @QueryParam("startAt") final int startAt,
                                     @QueryParam("maxResults") final int maxResults,
                                     @PathParam("userName") final String userName,
                                     @Context HttpServletRequest request) {
        log.debug("FilterRestApi - getFilterForUser");
        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        // Checks that the user exists before looking them up, so a bad name gets the helper's
        // not-found response.
        if (!toolsHelper.userExist(userName)) return toolsHelper.userNotFound(userName);
        ApplicationUser applicationUser = userManager.getUserByName(userName);
        int total = 0;
        Collection<SearchRequest> searchRequestCollection = searchRequestManager.getAllOwnedSearchRequests(applicationUser);
        if (searchRequestCollection != null) total = searchRequestCollection.size();
        ArrayList<Map<String, Object>> arrayList = new ArrayList<>();
        int iterator = 0;
        int maxResultsFixed = maxResults;
        if (maxResultsFixed == 0) maxResultsFixed = 1000;
        if (log.isDebugEnabled()) {
            log.debug("FilterRestApi - startAt:" + startAt);
            log.debug("FilterRestApi - maxResults:" + maxResultsFixed);
            log.debug("FilterRestApi - show: " + maxResultsFixed);
        }
        for (SearchRequest searchRequest : searchRequestCollection) {
            if (startAt <= iterator && iterator < startAt + maxResultsFixed)
                arrayList.add(getSearchFilterMap(searchRequest, permissions));
            iterator++;
        }
        return Response.ok(new FilterResponse(total, startAt, maxResultsFixed, null, arrayList)).build();

    }

    /**
     * Builds the JSON map for one filter; the "permissions" entry is added only when the caller
     * asked for it.
     */
    private Map<String, Object> getSearchFilterMap(SearchRequest searchRequest, boolean permissions) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", searchRequest.getId());
        map.put("name", searchRequest.getName());
        // A null description becomes "" so that the key is always present.
        map.put("description", searchRequest.getDescription() == null ? "" : searchRequest.getDescription());
        // Uses the JQL string when the query has one; otherwise it uses the query's toString()
        // with every "{" and "}" removed.
        map.put("query", ((searchRequest.getQuery().getQueryString() != null) ? searchRequest.getQuery().getQueryString() : searchRequest.getQuery().toString().replaceAll("\\{", "").replaceAll("\\}", "")));
        if (permissions) map.put("permissions", toolsHelper.getJqlFilterPermissions(searchRequest));
        return map;
    }

}
