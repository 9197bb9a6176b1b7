/*
 * Serves a JSON description of one issue type scheme, but only to a Jira administrator and only
 * when the plugin license check passes. The single GET handler finds the scheme by scanning every
 * scheme the scheme manager returns. It reads the scheme's default issue type from the generic
 * config store, keyed by the id of the scheme's only field config. It then lists each issue type
 * in the scheme and flags the one whose id equals that default. The permission and license checks
 * run first, so a rejected caller gets the helper's error response before any scheme lookup
 * happens.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/issueTypeSchemeTools")
public class IssueTypeSchemeApi {
    private static final Logger log = LoggerFactory.getLogger(IssueTypeSchemeApi.class);
    private final IssueTypeSchemeManager issueTypeSchemeManager;
    private final GenericConfigManager genericConfigManager;
    private final IssueTypeManager issueTypeManager;
    private final ToolsHelper toolsHelper;

    public IssueTypeSchemeApi(@JiraImport IssueTypeSchemeManager issueTypeSchemeManager, @JiraImport GenericConfigManager genericConfigManager, @JiraImport IssueTypeManager issueTypeManager, final ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.issueTypeSchemeManager = issueTypeSchemeManager;
        this.genericConfigManager = genericConfigManager;
        this.issueTypeManager = issueTypeManager;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{issueTypeSchemeId}")
    public Response getDetails(@PathParam("issueTypeSchemeId") Long issueTypeSchemeId) {

        // The admin check comes before the license check, so a non-administrator gets the
        // permission response even when the license is also invalid.
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        final Map<String, Object> response = new HashMap<>();
        // This is a linear scan over all schemes. Long.equals compares values, so boxed ids match
        // whatever their size, and a null path id matches no scheme and leads to notFound.
        List<FieldConfigScheme> fieldConfigSchemes = issueTypeSchemeManager.getAllSchemes();
        FieldConfigScheme fieldConfigScheme = null;
        for (FieldConfigScheme forFieldConfigScheme : fieldConfigSchemes) {
            if (forFieldConfigScheme.getId().equals(issueTypeSchemeId)) {
                fieldConfigScheme = forFieldConfigScheme;
                break;
            }
        }

        if (fieldConfigScheme == null) {
            // String concatenation turns a null id into the text "null".
            return toolsHelper.notFound("Issue Type Scheme", issueTypeSchemeId + "");
        }
        // The scheme id is stored under the key issueTypeScreenId, which is the same name the CSV
        // export uses for its first column.
        response.put("issueTypeScreenId", issueTypeSchemeId);
        response.put("issueTypeSchemeName", fieldConfigScheme.getName());
        response.put("issueTypeSchemeDescription", fieldConfigScheme.getDescription() == null ? "" : fieldConfigScheme.getDescription());

        // The three default-type keys start as empty strings so they are always present in the
        // JSON. They are overwritten only when the stored default resolves to an existing issue
        // type.
        response.put("issueTypeSchemeDefaultIssueTypeId", "");
        response.put("issueTypeSchemeDefaultIssueTypeAvatarId", "");
        response.put("issueTypeSchemeDefaultIssueTypeIconUrl", "");

        String defaultIssueTypeId = null;
        if (fieldConfigScheme.getOneAndOnlyConfig() != null) {
            // The default issue type id lives under the "DefaultValue" key of the generic config
            // store, addressed by the string form of the scheme's single FieldConfig id, and is
            // cast to String.
            defaultIssueTypeId = (String) genericConfigManager.retrieve("DefaultValue", fieldConfigScheme.getOneAndOnlyConfig().getId().toString());
            // When the id is empty or names no existing issue type, the placeholders stay as they
            // are, but defaultIssueTypeId keeps its value and still feeds isDefault below.
            if (defaultIssueTypeId != null && !defaultIssueTypeId.equals("") && issueTypeManager.getIssueType(defaultIssueTypeId) != null) {
                response.put("issueTypeSchemeDefaultIssueTypeId", defaultIssueTypeId);
                if (issueTypeManager.getIssueType(defaultIssueTypeId).getAvatar() != null) {
                    response.put("issueTypeSchemeDefaultIssueTypeAvatarId", issueTypeManager.getIssueType(defaultIssueTypeId).getAvatar().getId());
                }
                if (issueTypeManager.getIssueType(defaultIssueTypeId).getIconUrl() != null) {
                    response.put("issueTypeSchemeDefaultIssueTypeIconUrl", issueTypeManager.getIssueType(defaultIssueTypeId).getIconUrl());
                }
            }
        }
        // Each issue type becomes its own map. isDefault is true only for the type whose id equals
        // the stored default; for example, a default of "10001" marks only the entry with id
        // "10001".
        Collection<IssueType> issueTypes = issueTypeSchemeManager.getIssueTypesForScheme(fieldConfigScheme);
        List<Map<String, Object>> issueTypeList = new ArrayList<>();
        for (IssueType issueType : issueTypes) {
            Map<String, Object> issueTypeData = new HashMap<>();
            issueTypeData.put("id", issueType.getId());
            issueTypeData.put("name", issueType.getName());
            // This icon comes from getIconUrlHtml, unlike the scheme-level default icon above,
            // which uses getIconUrl.
            issueTypeData.put("icon", issueType.getIconUrlHtml());

            issueTypeData.put("isSubTask", issueType.isSubTask());
            issueTypeData.put("isDefault", (defaultIssueTypeId != null && defaultIssueTypeId.equals(issueType.getId())));
            issueTypeList.add(issueTypeData);
        }
        response.put("issueTypes", issueTypeList);
        // The helper's pluginRemoved text is added to every successful response.
        response.put("pluginRemoved", toolsHelper.getPluginRemovedText());
        return Response.ok(response).build();
    }
}
