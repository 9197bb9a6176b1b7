/*
 * Administrator-only REST endpoints for issue type screen schemes, each gated by the admin check
 * and then the license check. The GET handler returns the scheme's issue type mappings as JSON:
 * for each mapping, its screen scheme, plus each operation in that screen scheme with its screen.
 * The DELETE handler reads the ids "id" and "secondId" from a JSON body. A secondId of -1 deletes
 * the whole scheme, but only when it is not the default scheme and no project uses it; otherwise
 * the request gets 409. Any other secondId removes one entry from the scheme without that check.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItem;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeEntity;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.operation.IssueOperation;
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

@Path("/issueTypeScreenSchemeTools")
public class IssueTypeScreenSchemeApi {
    private static final Logger log = LoggerFactory.getLogger(IssueTypeScreenSchemeApi.class);

    private final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager;

    private final ToolsHelper toolsHelper;

    public IssueTypeScreenSchemeApi(@JiraImport IssueTypeScreenSchemeManager issueTypeScreenSchemeManager, ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.issueTypeScreenSchemeManager = issueTypeScreenSchemeManager;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{issueTypeScreenSchemeId}")
    public Response getDetails(@PathParam("issueTypeScreenSchemeId") Long issueTypeScreenSchemeId) {

        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        final Map<String, Object> response = new HashMap<>();
        // A null id or an id that names no scheme produces the notFound response.
        IssueTypeScreenScheme issueTypeScreenScheme = issueTypeScreenSchemeManager.getIssueTypeScreenScheme(issueTypeScreenSchemeId);
        if (issueTypeScreenSchemeId == null || issueTypeScreenScheme == null) {
            return toolsHelper.notFound("Issue Type Screen Scheme", issueTypeScreenSchemeId + "");
        }
        ApplicationProperties applicationProperties = ComponentAccessor.getApplicationProperties();
        // The base URL is put in front of each issue type's getIconUrl value so the icon path
        // becomes absolute, while the default mapping gets an empty icon instead.
        String baseUrl = applicationProperties.getString("jira.baseurl");

        response.put("issueTypeScreenSchemeId", issueTypeScreenSchemeId);
        response.put("issueTypeScreenSchemeName", issueTypeScreenScheme.getName());
        response.put("issueTypeScreenSchemeDescription", issueTypeScreenScheme.getDescription() == null ? "" : issueTypeScreenScheme.getDescription());

        List<Map<String, Object>> issueTypes = new ArrayList<>();
        Collection<IssueTypeScreenSchemeEntity> issueTypeScreenSchemeObjects = issueTypeScreenScheme.getEntities();
        for (IssueTypeScreenSchemeEntity issueTypeScreenSchemeEntity : issueTypeScreenSchemeObjects) {
            Map<String, Object> issueTypeMap = new HashMap<>();

            IssueType issueType = issueTypeScreenSchemeEntity.getIssueType();
            // An entity with no issue type is the scheme's default mapping. It is reported with
            // the name "Default", an empty id and icon, and isDefault set to true.
            boolean isDefaultIssueType = issueType == null;
            String issueTypeString = isDefaultIssueType ? "Default" : issueTypeScreenSchemeEntity.getIssueType().getName();
            issueTypeMap.put("name", issueTypeString);
            issueTypeMap.put("id", isDefaultIssueType ? "" : issueType.getId());
            issueTypeMap.put("isDefault", isDefaultIssueType);
            issueTypeMap.put("icon", isDefaultIssueType ? "" : baseUrl + issueType.getIconUrl());
            // Each item of the mapped screen scheme pairs an issue operation with a screen, and
            // each item becomes one entry in issueOperations.
            FieldScreenScheme fieldScreenScheme = issueTypeScreenSchemeEntity.getFieldScreenScheme();
            issueTypeMap.put("screenSchemeName", fieldScreenScheme.getName());
            issueTypeMap.put("screenSchemeId", fieldScreenScheme.getId());
            List<Map<String, Object>> issueOperations = new ArrayList<>();

            Collection<FieldScreenSchemeItem> fieldScreenSchemeItems = fieldScreenScheme.getFieldScreenSchemeItems();
            for (FieldScreenSchemeItem fieldScreenSchemeItem : fieldScreenSchemeItems) {
                Map<String, Object> issueOperationMap = new HashMap<>();
                IssueOperation issueOperation = fieldScreenSchemeItem.getIssueOperation();
                // A null operation is the screen scheme's default item. It gets the name "Default"
                // and no operationId or operationNameKey keys.
                boolean isDefaultIssueOperation = issueOperation == null;
                if (isDefaultIssueOperation) {
                    issueOperationMap.put("operationName", "Default");
                    issueOperationMap.put("isDefault", true);
                } else {
                    // operationId == 1L unboxes the Long, so the comparison is by value. Id 1 maps
                    // to "Edit Issue", id 2 to "View Issue", and any other id, such as 0, stays
                    // "Create Issue".
                    Long operationId = fieldScreenSchemeItem.getIssueOperation().getId();

                    String operationName = "Create Issue";
                    if (operationId == 1L) {
                        operationName = "Edit Issue";
                    } else if (operationId == 2L) {
                        operationName = "View Issue";
                    }
                    issueOperationMap.put("isDefault", false);
                    issueOperationMap.put("operationId", operationId);
                    issueOperationMap.put("operationNameKey", fieldScreenSchemeItem.getIssueOperation().getNameKey());
                    issueOperationMap.put("operationName", operationName);
                }

                // The screen id, name and description are added for default and non-default items
                // alike, with a null description sent as "".
                issueOperationMap.put("screenId", fieldScreenSchemeItem.getFieldScreenId());
                issueOperationMap.put("screenName", fieldScreenSchemeItem.getFieldScreen().getName());
                issueOperationMap.put("screenDescription", fieldScreenSchemeItem.getFieldScreen().getDescription() == null ? "" : fieldScreenSchemeItem.getFieldScreen().getDescription());


                issueOperations.add(issueOperationMap);
            }
            issueTypeMap.put("issueOperations", issueOperations);
            issueTypes.add(issueTypeMap);
        }
        response.put("issueTypes", issueTypes);
        response.put("pluginRemoved", toolsHelper.getPluginRemovedText());
        return Response.ok(response).build();
    }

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
        // The guard skips building the debug strings when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("id " + id);
            log.debug("secondId " + secondId);
        }


        IssueTypeScreenScheme issueTypeScreenScheme = issueTypeScreenSchemeManager.getIssueTypeScreenScheme(id);
        if (id == null || issueTypeScreenScheme == null) {
            return toolsHelper.notFound("Issue Type Screen Scheme", id + "");
        }
        // Only -1 means remove the whole scheme. Any other secondId is passed as a string to
        // removeEntity, for example 10002 becomes "10002", and the response is 200 in that branch.
        if (secondId == -1L) {
            if (isDeletable(issueTypeScreenScheme)) {
                issueTypeScreenScheme.remove();
            } else {
                // A default scheme, or one that any project still uses, is refused with a bodiless
                // 409 Conflict.
                return Response.status(Response.Status.CONFLICT).build();
            }
        } else {
            issueTypeScreenScheme.removeEntity(secondId.toString());
        }
        return Response.ok().build();
    }

    /**
     * A scheme is deletable only when it is not the default and its project collection has zero
     * elements.
     */
    private boolean isDeletable(IssueTypeScreenScheme issueTypeScreenScheme) {
        return !issueTypeScreenScheme.isDefault() && getProjects(issueTypeScreenScheme).size() <= 0;
    }

    /**
     * The projects are stored in a map under the scheme id and read straight back, so the result
     * is the same collection getProjects returned.
     */
    private Collection getProjects(IssueTypeScreenScheme issueTypeScreenScheme) {
        Map projectsMap = new HashMap<>();
        projectsMap.put(issueTypeScreenScheme.getId(), issueTypeScreenScheme.getProjects());
        return (Collection) projectsMap.get(issueTypeScreenScheme.getId());
    }

}
