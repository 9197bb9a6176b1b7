/*
 * Reassigns the owner of dashboards and saved filters for Jira administrators. The POST body
 * carries a user name plus comma-separated dashboard and filter ids. Each existing dashboard is
 * rebuilt with the new owner and saved through the portal page manager; each existing filter has
 * its owner set and is saved through the search request manager. Any failure ends the request with
 * 204 and leaves earlier updates in place.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.portal.DefaultPortalPageManager;
import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * Ownership change tool
 */
@Path("/ownership")
public class OwnershipChangeApi {

    private final static Logger log = Logger.getLogger(OwnershipChangeApi.class);

    private final DefaultPortalPageManager defaultPortalPageManager;

    private final SearchRequestManager searchRequestManager;

    private final ToolsHelper toolsHelper;
    /**
     * Constructor to create access for jira manager
     *
     * @param toolsHelper {@link ToolsHelper}
     * @param searchRequestManager {@link SearchRequestManager}
     */
    public OwnershipChangeApi(ToolsHelper toolsHelper,
                              @JiraImport SearchRequestManager searchRequestManager) {
        this.toolsHelper = toolsHelper;
        this.searchRequestManager = searchRequestManager;
        // The portal page manager is fetched from the component accessor rather than injected like
        // the other dependencies.
        defaultPortalPageManager = ComponentAccessor.getComponentOfType(DefaultPortalPageManager.class);
    }

    /**
     * Change object owners post request
     * @param jsonString data where owner-new owner, dashboards - dashboard id list, filters - filter id list
     * @param request servlet request
     * @return 200 when ok, 204 on error
     */
    @POST
    @Path("/change")
    public Response csv(String jsonString, @Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // The text null is removed (for the owner only when it is the whole value), so a value sent as null becomes empty
            // and that part is skipped; a missing key makes getString throw, which ends the
            // request with 204.
            String dashboards = jsonObject.getString("dashboards").replaceAll("null","");
            String filters = jsonObject.getString("filters").replaceAll("null","");
            String owner = jsonObject.getString("owner").replaceAll("^null$","");
            if (log.isDebugEnabled()) {
                log.debug("owner: " + owner);
                log.debug("dashboards: " + dashboards);
                log.debug("filters: " + filters);
            }
            List<String> dashboardList = new ArrayList<String>();
            List<String> filtersList = new ArrayList<String>();
            if(dashboards!=null && !dashboards.equals("")) {
                // Ids are split on commas only, so "12,34" gives 12 and 34; "12, 34" leaves " 34",
                // whose parse throws and returns 204 after dashboard 12 was already updated.
                dashboardList = Arrays.asList(dashboards.split(","));
                if (log.isDebugEnabled()) {
                    log.debug("dashboardList: " + dashboardList);
                }
                for (String dashboardId : dashboardList) {
                    PortalPage existPortalPage = defaultPortalPageManager.getPortalPageById(Long.parseLong(dashboardId));
                    // Ids with no matching dashboard are skipped without error.
                    if (existPortalPage != null) {
                        ApplicationUser applicationUser = toolsHelper.getUserByName(owner);
                        // The builder copies the existing page and replaces only the owner; update
                        // stores that copy.
                        PortalPage portalPage =
                                new PortalPage.Builder()
                                        .portalPage(existPortalPage)
                                        .owner(applicationUser)
                                        .build();
                        defaultPortalPageManager.update(portalPage);
                    }
                }
            }
            if(filters!=null && !filters.equals("")) {
                filtersList = Arrays.asList(filters.split(","));
                if (log.isDebugEnabled()) {
                    log.debug("filtersList: " + filtersList);
                }
                for (String filterId : filtersList) {
                    SearchRequest searchRequest = searchRequestManager.getSearchRequestById(Long.parseLong(filterId));
                    // Filters that do not exist are skipped; existing ones are changed in place
                    // with setOwner and then saved.
                    if (searchRequest != null) {
                        ApplicationUser applicationUser = toolsHelper.getUserByName(owner);
                        searchRequest.setOwner(applicationUser);
                        searchRequestManager.update(searchRequest);
                    }
                }
            }
        }
        catch (Exception e) {
            // Errors are logged only at debug level and reported as 204 No Content, the one
            // failure status this endpoint gives after the permission and license checks.
            log.debug("fieldRequired error: "+e);
            return Response.noContent().build();
        }
        return Response.ok().build();
    }
}
