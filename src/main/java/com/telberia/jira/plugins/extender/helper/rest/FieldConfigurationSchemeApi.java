/*
 * Serves JSON details of a Jira field configuration scheme, and deletes a whole scheme or a single
 * entry within one. Every endpoint checks administrator rights and then the licence before
 * touching FieldLayoutManager. getDetails builds a map holding the scheme id, name and an empty
 * description, plus a fieldConfigurations list. Each list entry gives an issue-type mapping's
 * name, id, icon URL and isDefault flag, together with the mapped field configuration's id, name
 * and description. Id 0 is answered with a single synthetic entry for the default field
 * configuration, and delete reads a JSON body naming the scheme and what to remove.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.layout.field.EditableDefaultFieldLayout;
import com.atlassian.jira.issue.fields.layout.field.EditableFieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutScheme;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutSchemeEntity;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/fieldConfigurationSchemeTools")
public class FieldConfigurationSchemeApi {
    private static final Logger log = LoggerFactory.getLogger(FieldConfigurationSchemeApi.class);

    private final FieldLayoutManager fieldLayoutManager;

    private final ToolsHelper toolsHelper;

    public FieldConfigurationSchemeApi(@JiraImport FieldLayoutManager fieldLayoutManager,
                                       ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.fieldLayoutManager = fieldLayoutManager;
    }

    /**
     * Answers GET /fieldConfigurationSchemeTools/{id} with a 200 whose entity is the map built
     * below, produced as JSON.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{fieldLayoutSchemeId}")
    public Response getDetails(@PathParam("fieldLayoutSchemeId") Long fieldLayoutSchemeId) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        Map<String, Object> response = new HashMap<>();
        FieldLayoutScheme fieldLayoutScheme = fieldLayoutManager.getMutableFieldLayoutScheme(fieldLayoutSchemeId);
        // The lookup runs before this test. Id 0 is exempt from the not-found response because it
        // is answered below without a scheme object, while any other id with no scheme returns
        // notFound.
        if (fieldLayoutSchemeId != 0 && (fieldLayoutSchemeId == null || fieldLayoutScheme == null)) {
            return toolsHelper.notFound("Field Configuration Scheme", fieldLayoutSchemeId + "");
        }

        // The base URL is read once and prefixed to each issue type's icon URL in the loop below.
        String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        // Id 0 yields an empty scheme id, a fixed name and one entry marked isDefault, whose field
        // configuration is the editable default layout.
        if (fieldLayoutSchemeId == 0) {
            response.put("fieldConfigurationSchemesId", "");
            response.put("fieldConfigurationSchemesName", "System Default Field Configuration");
            response.put("fieldConfigurationSchemesDescription", "");
            List<Map<String, Object>> fieldConfigurations = new ArrayList<>();

            Map<String, Object> fieldConfigurationMap = new HashMap<>();
            fieldConfigurationMap.put("name", "Default");
            fieldConfigurationMap.put("id", "");
            fieldConfigurationMap.put("isDefault", true);
            fieldConfigurationMap.put("icon", "");

            EditableDefaultFieldLayout editableDefaultFieldLayout = fieldLayoutManager.getEditableDefaultFieldLayout();
            fieldConfigurationMap.put("fieldConfigurationId", editableDefaultFieldLayout.getId());
            fieldConfigurationMap.put("fieldConfigurationName", editableDefaultFieldLayout.getName());
            // A null description becomes an empty string, so clients always receive a string.
            fieldConfigurationMap.put("fieldConfigurationDescription", editableDefaultFieldLayout.getDescription() == null ? "" : editableDefaultFieldLayout.getDescription());
            fieldConfigurations.add(fieldConfigurationMap);
            response.put("fieldConfigurations", fieldConfigurations);
            // pluginRemoved carries whatever text ToolsHelper supplies, and it is added on both
            // response paths.
            response.put("pluginRemoved", toolsHelper.getPluginRemovedText());
            return Response.ok(response).build();
        }

        response.put("fieldConfigurationSchemesId", fieldLayoutSchemeId);
        response.put("fieldConfigurationSchemesName", fieldLayoutScheme.getName());
        // The scheme description is always returned empty on this path.
        response.put("fieldConfigurationSchemesDescription", "");
        List<Map<String, Object>> fieldConfigurations = new ArrayList<>();
        Collection<FieldLayoutSchemeEntity> fieldLayoutSchemeObjects = fieldLayoutScheme.getEntities();
        for (FieldLayoutSchemeEntity fieldLayoutSchemeEntity : fieldLayoutSchemeObjects) {
            Map<String, Object> fieldConfigurationMap = new HashMap<>();
            IssueType issueType = fieldLayoutSchemeEntity.getIssueType();
            // An entity without an issue type is the scheme's default mapping. It is named
            // Default, has an empty id and icon, and sets isDefault to true.
            boolean isDefaultIssueType = issueType == null;
            String issueTypeString = isDefaultIssueType ? "Default" : fieldLayoutSchemeEntity.getIssueType().getName();
            fieldConfigurationMap.put("name", issueTypeString);
            fieldConfigurationMap.put("id", isDefaultIssueType ? "" : issueType.getId());
            fieldConfigurationMap.put("isDefault", isDefaultIssueType);
            fieldConfigurationMap.put("icon", isDefaultIssueType ? "" : baseUrl + issueType.getIconUrl());

            Long fieldConfigurationsId = fieldLayoutSchemeEntity.getFieldLayoutId();
            // A missing field layout id is replaced by 0, so both the JSON value and the lookup
            // below get a number.
            if (fieldConfigurationsId == null) {
                fieldConfigurationsId = 0l;
            }
            fieldConfigurationMap.put("fieldConfigurationId", fieldConfigurationsId);
            // Each entity costs one layout lookup, and its name and description come from that
            // editable layout.
            EditableFieldLayout editableFieldLayout = fieldLayoutManager.getEditableFieldLayout(fieldConfigurationsId);
            fieldConfigurationMap.put("fieldConfigurationName", editableFieldLayout.getName());
            fieldConfigurationMap.put("fieldConfigurationDescription", editableFieldLayout.getDescription() == null ? "" : editableFieldLayout.getDescription());
            fieldConfigurations.add(fieldConfigurationMap);
        }
        response.put("fieldConfigurations", fieldConfigurations);
        response.put("pluginRemoved", toolsHelper.getPluginRemovedText());
        return Response.ok(response).build();
    }

    /**
     * Handles DELETE /fieldConfigurationSchemeTools/delete, whose JSON body must hold both id and
     * secondId.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/delete")
    public Response delete(String jsonString) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        // A body that is not valid JSON, or that lacks either key, makes the JSON parsing throw
        // JSONException, which the method declares and passes on.
        JSONObject jsonObject = new JSONObject(jsonString);

        Long id = jsonObject.getLong("id");
        Long secondId = jsonObject.getLong("secondId");
        // The ids are logged only when debug is enabled, so the messages are not built otherwise.
        if (log.isDebugEnabled()) {
            log.debug("id " + id);
            log.debug("secondId " + secondId);
        }
        FieldLayoutScheme fieldLayoutScheme = fieldLayoutManager.getMutableFieldLayoutScheme(id);
        if (id == null || fieldLayoutScheme == null) {
            return toolsHelper.notFound("Field Configuration Scheme", id + "");
        }
        // -1 removes the whole scheme, otherwise only the entity for the given issue type
        if (secondId == -1) {
            fieldLayoutScheme.remove();
        } else {
            // secondId is passed as text, so a body of {"id": 10100, "secondId": 10002} removes
            // the entry for issue type 10002 from scheme 10100.
            fieldLayoutScheme.removeEntity(secondId + "");
        }
        // Both branches answer an empty 200.
        return Response.ok().build();
    }
}
