/*
 * Provides one administrator-only REST endpoint that moves a Jira status to a new place in the
 * global status order. The same administrator-then-license gate from ToolsHelper runs before the
 * body is parsed. It then reads the status id and its current and target positions from a JSON
 * body. It reaches the target by calling StatusManager's single-step move repeatedly.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/statusTools")
public class StatusesApi {
    private static final Logger log = Logger.getLogger(StatusesApi.class);

    private final StatusManager statusManager;

    private final ToolsHelper toolsHelper;

    public StatusesApi(@JiraImport StatusManager statusManager, ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.statusManager = statusManager;
    }

    /**
     * Expects a body such as {"id": 3, "from": 5, "to": 2}. Only the difference between from and
     * to is used; the status's actual position is never read. A body that fails to parse lets the
     * JSONException escape.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/move")
    public Response moveToPosition(String jsonString) throws JSONException {

        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }


        JSONObject jsonObject = new JSONObject(jsonString);
        Integer id = jsonObject.getInt("id");
        Integer from = jsonObject.getInt("from");
        Integer to = jsonObject.getInt("to");

        if (log.isDebugEnabled()) {
            log.debug("id " + id);
            log.debug("from " + from);
            log.debug("to " + to);
        }


        if (id == null || statusManager.getStatus(id.toString()) == null) {
            return toolsHelper.notFound("Status", id + "");
        }

        // With from 5 and to 2, def is 3 and the status moves up three times. From 2 to 5 moves it
        // down three times. Equal positions give def 0, so no move call is made.
        int def = Math.abs(from - to);

        if (from > to) {
            for (int i = 0; i < def; i++) {
                statusManager.moveStatusUp(id.toString());
            }
        } else {
            for (int i = 0; i < def; i++) {
                statusManager.moveStatusDown(id.toString());
            }
        }


        return Response.ok().build();
    }


}
