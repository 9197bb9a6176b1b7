/*
 * Returns the details of one issue security scheme as a JSON map, only for administrators with a
 * valid license. getDetails looks up the scheme and walks each of its security levels. For every
 * level it records the name, the id, whether that level is the scheme's default, and a list of
 * permission texts produced by TextHelper. Level descriptions go into a separate map keyed by
 * level id rather than into the level entries. The scheme's id, name and description and
 * ToolsHelper's plugin-removed text are added at the top level.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelPermission;
import com.atlassian.jira.issue.security.IssueSecurityLevelScheme;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.TextHelper;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@Path("/issueSecuritySchemeTools")
public class IssueSecuritySchemeApi {

    private static final Logger log = Logger.getLogger(IssueSecuritySchemeApi.class);

    private final IssueSecurityLevelManager issueSecurityLevelManager;
    private final IssueSecuritySchemeManager issueSecuritySchemeManager;
    private final ToolsHelper toolsHelper;
    private final TextHelper textHelper;

    public IssueSecuritySchemeApi(@JiraImport IssueSecurityLevelManager issueSecurityLevelManager,
                                  @JiraImport IssueSecuritySchemeManager issueSecuritySchemeManager,
                                  ToolsHelper toolsHelper,
                                  TextHelper textHelper) {
        this.issueSecurityLevelManager = issueSecurityLevelManager;
        this.issueSecuritySchemeManager = issueSecuritySchemeManager;
        this.toolsHelper = toolsHelper;
        this.textHelper = textHelper;
    }


    @GET
    @Produces("application/json")
    @Path("/{issueSecuritySchemeId}")
    public Response getDetails(@PathParam("issueSecuritySchemeId") Long issueSecuritySchemeId) {
        // The administrator check runs before the license check, so a caller failing both gets the
        // permission response.
        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        Map<String, Object> response = new HashMap<>();

        IssueSecurityLevelScheme issueSecurityLevelScheme = issueSecuritySchemeManager.getIssueSecurityLevelScheme(issueSecuritySchemeId);
        // An unknown scheme id returns the helper's not-found response before any level is read.
        if(issueSecurityLevelScheme == null) {
            return toolsHelper.notFound("Issue Security Scheme", issueSecuritySchemeId + "");
        }

        // issueSecurityLevels holds one map per level in the manager's order, and descriptionMap
        // holds each level's description keyed by level id.
        List<Map<String, Object>> issueSecurityLevels = new ArrayList<>();
        Map<Long, String> descriptionMap = new HashMap<>();

        for(IssueSecurityLevel securityLevel : issueSecurityLevelManager.getIssueSecurityLevels(issueSecurityLevelScheme.getId())) {
            Map<String, Object> issueSecurityLevelMap = new HashMap<>();
            List<String> issueSecurityLevelPermissions = new ArrayList<>();
            // Only the level name is HTML-escaped here; the scheme name, the descriptions and the
            // permission texts are put in without escaping.
            issueSecurityLevelMap.put("issueSecurityLevelName", StringEscapeUtils.escapeHtml(securityLevel.getName()));
            issueSecurityLevelMap.put("issueSecurityLevelId", securityLevel.getId());
            // The flag is false whenever the scheme's default id differs from this level or is
            // null, because Long.equals returns false for null.
            issueSecurityLevelMap.put("issueSecurityLevelIsDefault", securityLevel.getId().equals(issueSecurityLevelScheme.getDefaultSecurityLevelId()));
            // A null description is stored as an empty string so the map never holds null values.
            descriptionMap.put(securityLevel.getId(), securityLevel.getDescription() == null ? "" : securityLevel.getDescription() );
            List<IssueSecurityLevelPermission> levels = issueSecuritySchemeManager.getPermissionsBySecurityLevel(securityLevel.getId());
            for(IssueSecurityLevelPermission issueSecurityLevelPermission : levels) {
                // The key joins type and parameter with "@@": type "group" with parameter "admins"
                // gives "group@@admins", and a null or empty parameter leaves just the type.
                String objectType = issueSecurityLevelPermission.getType()
                        + (issueSecurityLevelPermission.getParameter() != null && StringUtils.isNotEmpty(issueSecurityLevelPermission.getParameter())
                        ? "@@" + issueSecurityLevelPermission.getParameter() : "");
                // IssueSecuritySchemeExportApi builds the same key in the same way and passes it
                // to this same TextHelper method, so both outputs show matching texts.
                objectType = textHelper.getIssueSecurityPropertyText(objectType);
                issueSecurityLevelPermissions.add(objectType);
            }
            issueSecurityLevelMap.put("issueSecurityLevelPermissions", issueSecurityLevelPermissions);
            issueSecurityLevels.add(issueSecurityLevelMap);
        }
        // The id echoed back is the requested path value, not one read from the scheme object.
        response.put("issueSecuritySchemeId", issueSecuritySchemeId);
        // A null scheme description becomes an empty string, matching how level descriptions are
        // handled.
        response.put("issueSecuritySchemeDescription", issueSecurityLevelScheme.getDescription() == null ? "" : issueSecurityLevelScheme.getDescription());
        response.put("issueSecuritySchemeName", issueSecurityLevelScheme.getName());
        response.put("issueSecurityLevels", issueSecurityLevels);
        response.put("pluginRemoved", toolsHelper.getPluginRemovedText());
        response.put("descriptions", descriptionMap);
        // The map is serialized as the JSON body declared by @Produces.
        return Response.ok(response).build();
    }
}
