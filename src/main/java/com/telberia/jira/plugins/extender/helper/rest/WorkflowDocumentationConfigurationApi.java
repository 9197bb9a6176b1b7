/*
 * Reads and stores a per-user workflow documentation settings string through
 * ExtenderConfiguration, always keyed by the user from the authentication context. The GET returns
 * the stored string under "settings". The POST takes the new value from the last path segment. The
 * trailing-slash POST stores an empty string by delegating to it.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.HashMap;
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

@Path("/workflowDocumentation")
public class WorkflowDocumentationConfigurationApi {
    private static final Logger log = Logger.getLogger(WorkflowDocumentationConfigurationApi.class);

    private final ExtenderConfiguration configuration;
    ToolsHelper toolsHelper;

    public WorkflowDocumentationConfigurationApi(ExtenderConfiguration configuration, ToolsHelper toolsHelper) {
        this.configuration = configuration;
        this.toolsHelper = toolsHelper;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{userName}")
    public Response getOptions(@PathParam("userName") String userName, @Context HttpServletRequest request) {
        Map<String, Object> response = new HashMap<>();

        String settings = configuration.getWorkflowDocumentationConfiguration(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
        response.put("settings", settings);

        return Response.ok(response).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{userName}/")
    public Response postEmptyOptions(@PathParam("userName") String userName, @Context HttpServletRequest request) {
        // A POST to "/{userName}/" has no settings segment, so it delegates with "" and the empty
        // string is stored through the same path as any other value.
        return postOptions(userName, "", request);
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{userName}/{settings}")
    public Response postOptions(@PathParam("userName") String userName, @PathParam("settings") String settings, @Context HttpServletRequest request) {
        Map<String, Object> response = new HashMap<>();

        // settings arrives as a URL path segment, so a client must encode any character that would
        // split or end the segment. The response always reports "done".
        configuration.setWorkflowDocumentationConfiguration(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), settings);

        response.put("status", "done");
        return Response.ok(response).build();
    }
}
