/*
 * Manages a user's favourite workflow functions, which ExtenderConfiguration stores as one string
 * of ids joined by "@@". The GET splits that string into a list and adds the vendors' conditions,
 * validators and post functions from ToolsHelper. The POST, open only to administrators with a
 * valid license, passes one function id to setFavoriteFunction. It then reports whether the stored
 * value grew.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/favoriteFunction")
public class WorkflowFunctionConfigurationApi {
    private static final Logger log = Logger.getLogger(WorkflowFunctionConfigurationApi.class);

    private final ExtenderConfiguration configuration;
    ToolsHelper toolsHelper;

    public WorkflowFunctionConfigurationApi(ExtenderConfiguration configuration, ToolsHelper toolsHelper) {
        this.configuration = configuration;
        this.toolsHelper = toolsHelper;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{userName}")
    public Response getFavFunction(@PathParam("userName") String userName, @Context HttpServletRequest request) {
        Map<String, Object> response = new HashMap<>();

        String before = configuration.getFavoriteFunction(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
        // When the default submit id is missing, both default ids are appended to the local copy.
        // "@@" is added only when the copy already held something, so the split yields no empty
        // first item: "a@@b" becomes [a, b, com.extender.submit.default,
        // com.extender.submitOnClick]. Only the two default ids are written back.
        if (!before.contains("com.extender.submit.default")) {
            if (!before.equals("")) {
                before += "@@";
            }
            before += "com.extender.submit.default@@com.extender.submitOnClick";
            configuration.setFavoriteFunction(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), "com.extender.submit.default@@com.extender.submitOnClick");
        }

        // Wrapping in ArrayList gives a resizable list instead of the fixed-size view from
        // Arrays.asList.
        List<String> savedFunctions = new ArrayList<>(Arrays.asList(before.split("@@")));
        response.put("savedFunctions", savedFunctions);

        response.put("conditions", toolsHelper.getVendorsFunctions(false, "conditions"));
        response.put("validators", toolsHelper.getVendorsFunctions(false, "validators"));
        response.put("postfunctions", toolsHelper.getVendorsFunctions(false, "postFunctions"));

        return Response.ok(response).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{userName}/{functionId}")
    public Response postFavFunction(@PathParam("userName") String userName, @PathParam("functionId") String functionId, @Context HttpServletRequest request) {
        // checking if current user is JiraAdministrator
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        // checking addon license
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        Map<String, Object> response = new HashMap<>();

        String before = configuration.getFavoriteFunction(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());

        // functionId is passed on its own, and the stored value is read back afterwards, so the
        // response shows whatever setFavoriteFunction stored.
        configuration.setFavoriteFunction(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), functionId);

        String after = configuration.getFavoriteFunction(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());

        // An empty stored value splits into one empty string, so savedFunctions becomes [""]
        // rather than an empty list.
        List<String> savedFunctions = new ArrayList<>(Arrays.asList(after.split("@@")));
        response.put("savedFunctions", savedFunctions);

        // Length is the only test: "a" becoming "a@@b" reports "added", while a shorter or
        // equal-length value reports "removed".
        response.put("status", before.length() < after.length() ? "added" : "removed");

        return Response.ok(response).build();
    }
}
