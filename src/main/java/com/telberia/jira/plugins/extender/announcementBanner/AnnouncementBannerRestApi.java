/*
 * Exposes two admin REST endpoints that read and write the announcement banner held in Jira
 * application properties: the banner HTML is stored as text under jira.alertheader, and its
 * visibility is stored as a string under jira.alertheader.visibility. Both endpoints first check
 * administrator rights and then the licence through ToolsHelper. Each returns that helper's error
 * response on the first check that fails, so the set endpoint writes only when both checks pass.
 */
package com.telberia.jira.plugins.extender.announcementBanner;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/announcementBanner")
public class AnnouncementBannerRestApi {
    private final static Logger log = Logger.getLogger(com.telberia.jira.plugins.extender.announcementBanner.AnnouncementBannerRestApi.class);

    private final ToolsHelper toolsHelper;

    public AnnouncementBannerRestApi(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/get")
    public Response getAnnouncementBanner(@Context HttpServletRequest request) {
        // Permission is checked before the licence, so a non-admin gets the permission error even
        // when the licence is also invalid.
        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        Map<String, Object> response = new HashMap<>();
        ApplicationProperties applicationProperties =
                ComponentAccessor.getComponent(ApplicationProperties.class);
        // The banner body is read with getText and the visibility with getString, matching how the
        // set endpoint writes them.
        response.put("body", applicationProperties.getText("jira.alertheader"));
        response.put("visibility", applicationProperties.getString("jira.alertheader.visibility"));
        return Response.ok(response).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/set")
    public Response setAnnouncementBanner(String requestJson, @Context HttpServletRequest request)
            throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        // Malformed JSON makes this constructor throw JSONException, which leaves the method
        // before any property is written.
        JSONObject jsonObject = new JSONObject(requestJson);
        String bodyHtml = "";
        String visibility = "public";
        if (jsonObject.has("body")) {
            bodyHtml = jsonObject.getString("body");
        } else {
            return toolsHelper.fieldRequired("body");
        }

        if (jsonObject.has("visibility")) {
            // Only a case-insensitive "private" switches visibility; any other value, such as
            // "Public" or "hidden", keeps the default "public".
            if (jsonObject.getString("visibility").equalsIgnoreCase("private")) {
                 visibility = "private";
            }
        } else {
            if (log.isDebugEnabled()) log.debug("set default visibility");
        }

        ApplicationProperties applicationProperties =
                ComponentAccessor.getComponent(ApplicationProperties.class);
        applicationProperties.setText("jira.alertheader", bodyHtml);
        applicationProperties.setString("jira.alertheader.visibility", visibility);
        return Response.ok().build();
    }
}
