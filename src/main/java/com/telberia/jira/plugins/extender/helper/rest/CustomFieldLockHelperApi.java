/*
 * Switches a single custom field's managed-configuration lock through one POST endpoint. After the
 * administrator and license checks, the field identified by its numeric id in the path is moved
 * from locked to unlocked, or from any other level to locked. The JSON response carries the access
 * level read before the change and the resulting status.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.managedconfiguration.ConfigurationItemAccessLevel;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItem;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.fields.CustomField;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/uLock")
public class CustomFieldLockHelperApi {

    private final static Logger log = Logger.getLogger(CustomFieldLockHelperApi.class);

    /**
     * Resolved from ComponentAccessor when each instance is created.
     */
    private final ManagedConfigurationItemService
            managedConfigurationItemService
            = ComponentAccessor.getComponent(ManagedConfigurationItemService.class);

    ToolsHelper toolsHelper;

    public CustomFieldLockHelperApi(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }

    /**
     * POST is used because each call changes the field's state; calling it twice returns the field
     * to its earlier lock state.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/customField/{customFieldId}")
    public Response getOptions(@PathParam("customFieldId") Long configId,
                               @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        CustomField customField = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(configId);
        // An unknown id returns 404 with no body.
        if (customField == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        ManagedConfigurationItem managedConfigurationItem = managedConfigurationItemService.getManagedCustomField(customField);

        Map<String, Object> response = new HashMap<String, Object>();

        // Recorded before the update, so this key shows the previous access level, not the new
        // one.
        response.put("ConfigurationItemAccessLevel", managedConfigurationItem.getConfigurationItemAccessLevel());

        // The builder starts from the current item. LOCKED becomes unmanaged with ADMIN access,
        // and any other level becomes managed and LOCKED.
        if (managedConfigurationItem.getConfigurationItemAccessLevel().equals(ConfigurationItemAccessLevel.LOCKED)) {
            // ИЗМЕНИТЬ НА РАЗБЛОКИРОВАННОЕ
            ManagedConfigurationItem newManagedConfigurationItem = managedConfigurationItem.newBuilder()
                    .setManaged(false)
                    .setConfigurationItemAccessLevel(ConfigurationItemAccessLevel.ADMIN).build();

            managedConfigurationItemService.updateManagedConfigurationItem(newManagedConfigurationItem);
            response.put("status", "unlocked");

        } else {
            // ИЗМЕНИТЬ НА ЗАБЛОКИРОВАННОЕ
            ManagedConfigurationItem newManagedConfigurationItem = managedConfigurationItem.newBuilder()
                    .setManaged(true)
                    .setConfigurationItemAccessLevel(ConfigurationItemAccessLevel.LOCKED).build();

            managedConfigurationItemService.updateManagedConfigurationItem(newManagedConfigurationItem);
            response.put("status", "locked");
        }

        return Response.ok(response).build();
    }
}
