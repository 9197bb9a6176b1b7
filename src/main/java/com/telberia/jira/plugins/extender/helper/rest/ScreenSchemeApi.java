/*
 * Exposes REST endpoints under /screenSchemeTools for reading and deleting Jira field screen
 * schemes. Each endpoint first requires the caller to be a Jira administrator and then a valid
 * license, both checked through ToolsHelper, and returns ToolsHelper's error response if either
 * check fails. getDetails flattens a scheme and its items into nested maps, which the JSON
 * provider serializes. delete parses a JSON body and removes either the whole scheme or only the
 * items for one issue operation. The managers are injected through the constructor, and the class
 * holds no other state.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeManager;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.operation.IssueOperation;
import com.atlassian.jira.issue.operation.ScreenableIssueOperation;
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

@Path("/screenSchemeTools")
public class ScreenSchemeApi {

    private static final Logger log = LoggerFactory.getLogger(ScreenSchemeApi.class);

    private final FieldScreenSchemeManager fieldScreenSchemeManager;

    private final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager;

    private final ToolsHelper toolsHelper;


    public ScreenSchemeApi(@JiraImport FieldScreenSchemeManager fieldScreenSchemeManager, @JiraImport IssueTypeScreenSchemeManager issueTypeScreenSchemeManager, ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.fieldScreenSchemeManager = fieldScreenSchemeManager;
        this.issueTypeScreenSchemeManager = issueTypeScreenSchemeManager;
    }


    /**
     * Returns 200 with the scheme's id, name and description plus an issueOperations list holding
     * one entry per scheme item. An unknown id gives ToolsHelper's not-found response, with the id
     * rendered as text.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{screenSchemeId}")
    public Response getDetails(@PathParam("screenSchemeId") Long screenSchemeId) {

        // Permission is checked before the license, so a non-administrator gets the permission
        // error even when the license is also invalid.
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        Map<String, Object> response = new HashMap<>();

        FieldScreenScheme fieldScreenScheme = fieldScreenSchemeManager.getFieldScreenScheme(screenSchemeId);

        if (screenSchemeId == null || fieldScreenScheme == null) {
            return toolsHelper.notFound("Screen Schemes", screenSchemeId + "");
        }


        response.put("screenSchemeId", screenSchemeId);
        response.put("screenSchemeName", fieldScreenScheme.getName());
        // A null description is sent as an empty string so the key always carries a string value.
        response.put("screenSchemeDescription", fieldScreenScheme.getDescription() == null ? "" : fieldScreenScheme.getDescription());
        List<Map<String, Object>> issueOperations = new ArrayList<>();


        Collection<FieldScreenSchemeItem> fieldScreenSchemeItems = fieldScreenScheme.getFieldScreenSchemeItems();
        for (FieldScreenSchemeItem fieldScreenSchemeItem : fieldScreenSchemeItems) {
            Map<String, Object> issueOperationMap = new HashMap<>();

            IssueOperation issueOperation = fieldScreenSchemeItem.getIssueOperation();
            // An item with no issue operation is the scheme's default entry. It gets
            // isDefault=true and no operationId or operationNameKey keys, so clients must check
            // isDefault before reading those keys.
            boolean isDefaultIssueOperation = issueOperation == null;
            if (isDefaultIssueOperation) {
                issueOperationMap.put("operationName", "Default");
                issueOperationMap.put("isDefault", true);
            } else {
                Long operationId = fieldScreenSchemeItem.getIssueOperation().getId();
                // The label starts as Create Issue and is replaced only for ids 1 and 2. For
                // example, id 1 becomes Edit Issue, id 2 becomes View Issue, and id 0 or any other
                // id stays Create Issue.
                String operationName = "Create Issue";
                if (operationId == 1) {
                    operationName = "Edit Issue";
                } else if (operationId == 2) {
                    operationName = "View Issue";
                }

                issueOperationMap.put("isDefault", false);
                issueOperationMap.put("operationId", operationId);
                issueOperationMap.put("operationNameKey", fieldScreenSchemeItem.getIssueOperation().getNameKey());
                issueOperationMap.put("operationName", operationName);
            }
            // Screen id, name and description are filled for default and specific items alike, and
            // a null screen description becomes an empty string.
            issueOperationMap.put("screenId", fieldScreenSchemeItem.getFieldScreenId());
            issueOperationMap.put("screenName", fieldScreenSchemeItem.getFieldScreen().getName());
            issueOperationMap.put("screenDescription", fieldScreenSchemeItem.getFieldScreen().getDescription() == null ? "" : fieldScreenSchemeItem.getFieldScreen().getDescription());
            issueOperations.add(issueOperationMap);

        }
        response.put("issueOperations", issueOperations);

        return Response.ok(response).build();

    }

    /**
     * Expects a body such as {"id": 10000, "secondId": -1}. A body that does not parse, or one
     * missing either key, lets the JSONException escape the method instead of producing one of
     * ToolsHelper's responses.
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


        JSONObject jsonObject = new JSONObject(jsonString);
        Long id = jsonObject.getLong("id");
        Long secondId = jsonObject.getLong("secondId");

        if (log.isDebugEnabled()) {
            log.debug("id " + id);
            log.debug("secondId " + secondId);
        }

        FieldScreenScheme fieldScreenScheme = fieldScreenSchemeManager.getFieldScreenScheme(id);

        if (id == null || fieldScreenScheme == null) {
            return toolsHelper.notFound("Screen Schemes", id + "");
        }

        // A secondId of -1 removes the entire scheme. Any other value removes only items whose
        // operation id equals it: for example, secondId 2 removes the item for operation 2 and
        // leaves the default item alone, because its operation is null. A secondId that matches no
        // item still returns 200.
        if (secondId == -1) {
            fieldScreenScheme.remove();
        } else {
            Collection<FieldScreenSchemeItem> fieldScreenSchemeItems = fieldScreenScheme.getFieldScreenSchemeItems();
            for (FieldScreenSchemeItem fieldScreenSchemeItem : fieldScreenSchemeItems) {
                ScreenableIssueOperation issueOperation = fieldScreenSchemeItem.getIssueOperation();
                if (issueOperation != null && issueOperation.getId().equals(secondId)) {
                    fieldScreenScheme.removeFieldScreenSchemeItem(fieldScreenSchemeItem.getIssueOperation());
                }
            }
        }


        // Both branches answer with an empty 200.
        return Response.ok().build();

    }


}
