/*
 * Deletes one field configuration (field layout) through a DELETE endpoint whose body is a JSON
 * object with the layout id, such as {"id": 10100}, after the administrator and license checks.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/fieldConfigurationTools")
public class FieldConfigurationApi {
    private static final Logger log = LoggerFactory.getLogger(FieldConfigurationApi.class);

    private final FieldLayoutManager fieldLayoutManager;
    
    private final ToolsHelper toolsHelper;
    
    
    /**
     * FieldLayoutManager is imported from Jira's component container, and ToolsHelper supplies the
     * permission, license and not-found responses.
     */
    public FieldConfigurationApi(@JiraImport FieldLayoutManager fieldLayoutManager, ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;

        this.fieldLayoutManager = fieldLayoutManager;
    }


    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/delete")
    public Response delete(String jsonString) throws JSONException {

        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }


        // A body that is not valid JSON, or that lacks a numeric id, raises a JSONException, which
        // propagates out of the method.
        JSONObject jsonObject = new JSONObject(jsonString);
        Long id = jsonObject.getLong("id");
        if (log.isDebugEnabled()) log.debug("id " + id);

        // An id that matches no field layout is answered with the helper's not-found response,
        // naming "Field Configuration" and the id.
        FieldLayout fieldLayout = fieldLayoutManager.getFieldLayout(id);

        if (id == null || fieldLayout == null) {
            return toolsHelper.notFound("Field Configuration", id + "");
        }

        fieldLayoutManager.deleteFieldLayout(fieldLayout);

        return Response.ok().build();
    }
}
