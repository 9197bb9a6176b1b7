/*
 * Returns one permission scheme as JSON for Jira administrators: its id, name and description,
 * every project permission grouped by category with translated names, a map of descriptions, and
 * what each permission key is granted to in this scheme. The scheme is found by scanning all
 * PermissionScheme rows, its entries come from the permission scheme manager, and the extended
 * project administration flag comes from the scheme's attributes. Display texts are resolved
 * through the helper's I18n helper and TextHelper.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.PermissionSchemeAttributeManager;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.permission.ProjectPermission;
import com.atlassian.jira.permission.ProjectPermissionCategory;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.TextHelper;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

/**
 * Rest resources to work with permission schemes
 * currently, returns permission scheme details by single id
 */
@Path("/permissionSchemeTools")
public class PermissionSchemeApi {

    private final static Logger log = Logger.getLogger(PermissionSchemeApi.class);

    private final PermissionSchemeManager permissionSchemeManager;

    private final PermissionSchemeAttributeManager permissionSchemeAttributeManager;

    /**
     * Attribute key for extended project administration; it is also the key for that setting in
     * both the descriptions map and the configurations map.
     */
    private static final String ADMIN_PROJECT = "ADMINISTER_PROJECTS.extended.enabled";

    private final ToolsHelper toolsHelper;

    private final TextHelper textHelper;

    private final PermissionManager permissionManager;

    /**
     * Constructor to create access for jira manager and helpers
     *
     * @param permissionSchemeAttributeManager {@link PermissionSchemeAttributeManager}
     * @param permissionSchemeManager          {@link PermissionSchemeManager}
     * @param toolsHelper                      {@link ToolsHelper}
     * @param textHelper                       {@link TextHelper}
     */
    public PermissionSchemeApi(@JiraImport PermissionSchemeAttributeManager permissionSchemeAttributeManager,
                               @JiraImport PermissionSchemeManager permissionSchemeManager,
                               ToolsHelper toolsHelper, TextHelper textHelper) {
        this.permissionSchemeManager = permissionSchemeManager;
        this.permissionSchemeAttributeManager = permissionSchemeAttributeManager;
        this.toolsHelper = toolsHelper;
        this.textHelper = textHelper;
        // The permission manager is taken from the component accessor and lists every project
        // permission for the category loop.
        permissionManager = ComponentAccessor.getPermissionManager();
    }

    /**
     * Returns a permission scheme and its attributes data
     *
     * @param permissionSchemeId id of permission scheme
     * @return {@link Response} 200 ok with data
     * @throws GenericEntityException if there are an exception when processing entity data
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{permissionSchemeId}")
    public Response getDetails(@PathParam("permissionSchemeId") long permissionSchemeId) throws GenericEntityException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        Map<String, Object> response = new HashMap<String, Object>();
        GenericValue permissionScheme = null;
        // Set only when the scan below finds a row with the requested id.
        boolean permissionSchemeExist = false;
        List<EntityExpr> entityExprs = new ArrayList<EntityExpr>();
        List<String> permissionKeys = new ArrayList<String>();
        try {
            final DelegatorInterface delegatorInterface = ComponentAccessor.getComponent(DelegatorInterface.class);
            // An empty condition list places no restriction, so every permission scheme row is
            // read and compared by id in Java.
            List<GenericValue> permissionSchemes = delegatorInterface.findByAnd("PermissionScheme", entityExprs);
            int nsSize = permissionSchemes.size();
            for (int i = 0; i < nsSize; i++) {
                permissionScheme = permissionSchemes.get(i);
                if (permissionScheme.get("id") != null) {
                    long entityPermissionSchemeId = Long.parseLong(permissionScheme.get("id").toString());
                    if (permissionSchemeId == entityPermissionSchemeId) {
                        permissionSchemeExist = true;
                        // Breaking here leaves permissionScheme on the matching row, which the
                        // rest of the method reads; with no match the flag stays false and the
                        // method returns before that variable is used.
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            log.error(ExceptionUtils.getStackTrace(ex));
            return Response.serverError().build();
        }
        if (!permissionSchemeExist) {
            return toolsHelper.notFound("Permission Scheme", permissionSchemeId + "");
        }
        ArrayList<Object> categories = new ArrayList<Object>();
        Map<String, String> descriptionMap = new HashMap<String, String>();
        for (ProjectPermissionCategory projectPermissionCategory : ProjectPermissionCategory.values()) {
            Map<String, Object> categoryMap = new HashMap<String, Object>();
            Map<String, String> permissionsMap = new HashMap<String, String>();
            // For each category all project permissions are scanned and only those of that
            // category are kept, so each permission lands under its own category.
            for (ProjectPermission projectPermission : permissionManager.getAllProjectPermissions()) {
                if (projectPermission.getCategory().equals(projectPermissionCategory)) {
                    // Names are wrapped in bold tags for display; descriptionMap is shared across
                    // categories and ends up holding every permission's description.
                    permissionsMap.put(projectPermission.getKey(), "<b>" + toolsHelper.getI18nHelper().getText(projectPermission.getNameI18nKey()) + "</b>");
                    descriptionMap.put(projectPermission.getKey(), toolsHelper.getI18nHelper().getText(projectPermission.getDescriptionI18nKey()));
                }
            }
            // The extended administration description and title are written again on every
            // category pass under the same keys, so the map holds one entry for each.
            String descriptionExtended = toolsHelper.getI18nHelper().getText("admin.permissions.descriptions.EXT_PROJECT_ADMIN");
            if(descriptionExtended!=null) {
                // The {0} and {1} placeholders are removed so the text reads without substituted
                // values.
                descriptionExtended = descriptionExtended.replaceAll("\\{0\\}","").replaceAll("\\{1\\}","");
            }
            descriptionMap.put(ADMIN_PROJECT, descriptionExtended);

            String titleExtended = toolsHelper.getI18nHelper().getText("admin.permissions.EXT_PROJECT_ADMIN");
            if (titleExtended == null) {
                titleExtended = "Extended project administration";
            }

            descriptionMap.put("ADMINISTER_PROJECTS.extended.title", titleExtended);
            // The TreeMap orders each category's permissions by permission key.
            Map<String, String> treeMap = new TreeMap(permissionsMap);
            String categoryKey = projectPermissionCategory.toString();
            categoryMap.put("key", categoryKey);
            // The enum name becomes a message key: ISSUES gives
            // admin.permission.group.issues.permissions and VOTERS_AND_WATCHERS gives
            // admin.permission.group.voters.and.watchers.permissions.
            String categoryName = toolsHelper.getI18nHelper().getText("admin.permission.group." + projectPermissionCategory.toString().toLowerCase().replaceAll("_", ".") + ".permissions");
            // When the lookup returns the key text itself, the trailing "s.permissions" becomes
            // ".permissions" and is looked up again, so admin.permission.group.issues.permissions
            // is retried as admin.permission.group.issue.permissions.
            if (categoryName.startsWith("admin.permission.group") && categoryName.endsWith("s.permissions")) {
                categoryName = categoryName.replaceAll("s.permissions", ".permissions");
                categoryName = toolsHelper.getI18nHelper().getText(categoryName);
            }

            categoryMap.put("name", categoryName);
            categoryMap.put("permissions", treeMap);
            categories.add(categoryMap);
        }
        // permissionScheme is the row matched by the scan above.
        List<GenericValue> permissions = permissionSchemeManager.getEntities(permissionScheme);
        int pSize = permissions.size();
        Map<String, List> permissionData = new HashMap<String, List>();
        for (int j = 0; j < pSize; j++) {
            GenericValue permission = permissions.get(j);
            if (permission.get("permissionKey") != null) {
                String permissionKey = permission.get("permissionKey").toString();
                if (!permissionKeys.contains(permissionKey)) {
                    permissionKeys.add(permissionKey);
                }
                // Each grantee is the type alone, or type@@parameter when the parameter is
                // non-empty, converted to display text before it is stored.
                String objectType = permission.get("type").toString() +
                        (
                                permission.get("parameter") != null && StringUtils.isNotEmpty(permission.get("parameter").toString())
                                        ? "@@" + permission.get("parameter").toString()
                                        : ""
                        );
                objectType = textHelper.getPropertyPermissionText(objectType);
                // Values are kept in an ArrayList in entity order, so a grantee listed twice for
                // one permission appears twice.
                List objectSorted;
                if (permissionData.get(permissionKey) != null) {
                    objectSorted = permissionData.get(permissionKey);
                } else {
                    objectSorted = new ArrayList();
                }
                objectSorted.add(objectType);
                permissionData.put(permissionKey, objectSorted);
            }
        }
        List objectSorted = new ArrayList();
        Map<String, String> permissionAttributes = permissionSchemeAttributeManager.getAttributes(permissionSchemeId);
        String enabled = permissionAttributes.get(ADMIN_PROJECT);
        // Only a value equal to true in any letter case reports Enabled; a missing, empty or other
        // value reports Disabled.
        if (StringUtils.isNotEmpty(enabled) && enabled.equalsIgnoreCase("true")) {
            objectSorted.add("Enabled");
            permissionData.put(ADMIN_PROJECT, objectSorted);
        } else {
            objectSorted.add("Disabled");
            permissionData.put(ADMIN_PROJECT, objectSorted);
        }
        response.put("categories", categories);
        response.put("configurations", permissionData);
        // The id comes from the stored entity row, not from the path parameter.
        response.put("permissionSchemeId", permissionScheme.get("id"));
        response.put("permissionSchemeName", permissionScheme.get("name"));
        // A null description is returned as an empty string.
        response.put("permissionSchemeDescription", permissionScheme.get("description") == null ? "" : permissionScheme.get("description").toString());
        response.put("pluginRemoved", toolsHelper.getPluginRemovedText());
        response.put("descriptions", descriptionMap);
        return Response.ok(response).build();
    }
}
