/*
 * Provides system-administrator REST endpoints to delete, export and import the plugin's settings,
 * which are stored as Jira application properties whose keys start with the
 * com.telberia.jira.plugins.extender prefix. Delete and backup walk every application property key
 * and act on the prefixed ones that match the requested key case-insensitively, or on all of them
 * when the key is "all". Restore reads an uploaded JSON file whose top-level keys are property
 * keys and writes the prefixed ones back as text, mirroring the key/value pairs that backup
 * returns. Delete and restore log the acting user and each touched key at warn level.
 */
package com.telberia.jira.plugins.extender.backup;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.atlassian.plugins.rest.common.multipart.fileupload.CommonsFileUploadFilePart;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

@Path("/settings")
public class ExtenderBackup {
    private final static Logger log = Logger.getLogger(com.telberia.jira.plugins.extender.backup.ExtenderBackup.class);

    private static final String EXTENDER_NAME = "EXTENDER FOR JIRA";
    private static final String EXTENDER_NAMESPACE = "com.telberia.jira.plugins.extender";
    /**
     * The trailing dot matters: backup and restore exclude only a key equal to this exact string,
     * ignoring case, so keys that continue past the dot are still included.
     */
    private static final String EXTENDER_NAMESPACE_SCHEMES_HELPER = "com.telberia.jira.plugins.extender.schemesHelper.";

    private final ToolsHelper toolsHelper;

    public ExtenderBackup(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/delete/{keyToDelete}")
    public Response delete(@PathParam("keyToDelete") final String keyToDelete) {
        // Only system administrators pass; everyone else gets the helper's permission error before
        // anything is logged or changed.
        if (!toolsHelper.isSystemAdministrator()) return toolsHelper.permissionViolation();

        ApplicationUser applicationUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        log.warn("[" + EXTENDER_NAME + "][BACKUP/RESTORE][USER:: key=" + applicationUser.getKey() + " username=" +
                applicationUser.getUsername() + " displayName=" + applicationUser.getDisplayName() + "]" +
                " delete/{keyToDelete} :: " + keyToDelete);

        Map<String, Object> response = new HashMap<>();

        ApplicationProperties applicationProperties = ComponentAccessor.getApplicationProperties();

        for (String key : applicationProperties.getKeys()) {
            if (key.startsWith(EXTENDER_NAMESPACE)) {
                // For example, keyToDelete "ALL" matches every prefixed key, while
                // "com.telberia.jira.plugins.extender.x" matches only that key; unlike backup and
                // restore, the schemes-helper key is not excluded here.
                if (key.equalsIgnoreCase(keyToDelete) || keyToDelete.equalsIgnoreCase("all")) {
                    log.warn("[" + EXTENDER_NAME + "][BACKUP/RESTORE][USER:: key=" + applicationUser.getKey() +
                            " username=" + applicationUser.getUsername() + " displayName=" +
                            applicationUser.getDisplayName() + "]" + " system delete :: " + key);
                    // Each matching key gets null written as its text value.
                    applicationProperties.setText(key, null);
                }
            }
        }

        response.put("status", "done");
        return Response.ok(response).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/backup/{keyToBackup}")
    public Response getBackup(@PathParam("keyToBackup") final String keyToBackup) {
        if (!toolsHelper.isSystemAdministrator()) return toolsHelper.permissionViolation();

        Map<String, Object> response = new HashMap<>();

        ApplicationProperties applicationProperties = ComponentAccessor.getApplicationProperties();

        ArrayList<Map<String, String>> settings = new ArrayList<>();

        for (String key : applicationProperties.getKeys()) {
            if (key.startsWith(EXTENDER_NAMESPACE) && !key.equalsIgnoreCase(EXTENDER_NAMESPACE_SCHEMES_HELPER)) {
                if (key.equalsIgnoreCase(keyToBackup) || keyToBackup.equalsIgnoreCase("all")) {
                    Map<String, String> setting = new HashMap<>();

                    setting.put("key", key);
                    String value = applicationProperties.getText(key);
                    // Text is tried first, and the string value is the fallback when no text is
                    // stored, so keys written either way appear in the export.
                    setting.put("value", value != null ? value : applicationProperties.getString(key));

                    settings.add(setting);
                }
            }
        }

        // The result has the shape {"settings": [{"key": ..., "value": ...}]}, with an empty list
        // when nothing matches.
        response.put("settings", settings);
        return Response.ok(response).build();
    }

    @POST
    @Path("/restore")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response restore(@MultipartFormParam("file") Collection<CommonsFileUploadFilePart> fileParts) {
        if (!toolsHelper.isSystemAdministrator()) return toolsHelper.permissionViolation();

        ApplicationUser applicationUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        log.warn("[" + EXTENDER_NAME + "][BACKUP/RESTORE][USER:: key=" + applicationUser.getKey() + " username=" +
                applicationUser.getUsername() + " displayName=" + applicationUser.getDisplayName() + "]" +
                " restore");

        Map<String, Object> response = new HashMap<>();

        // Only the first part with a non-null name is processed, because that branch always
        // returns, as does any read or parse failure; parts without a name are skipped.
        for (CommonsFileUploadFilePart filePart : fileParts) {
            if (log.isDebugEnabled()) log.debug("file: " + filePart.getName());
            try (InputStream in = filePart.getInputStream()) {
                String fileContent = IOUtils.toString(in, StandardCharsets.UTF_8);
                if (log.isDebugEnabled()) log.debug("fileContent: " + fileContent);
                if (filePart != null && filePart.getName() != null) {
                    if (log.isDebugEnabled()) log.debug("get JSON to restore");
                    JSONObject jsonObject = new JSONObject(fileContent);
                    ApplicationProperties applicationProperties = ComponentAccessor.getApplicationProperties();

                    // A first pass over the keys only checks that at least one prefixed,
                    // non-excluded key exists, so a file with none is rejected before any property
                    // is written.
                    Iterator<String> keys = jsonObject.keys();
                    boolean doRestore = false;
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key.startsWith(EXTENDER_NAMESPACE) &&
                                !key.equalsIgnoreCase(EXTENDER_NAMESPACE_SCHEMES_HELPER)) doRestore = true;
                    }

                    if (!doRestore) {
                        response.put("message", "Please attach correct Extender configuration " +
                                "backup *.ejson file.");
                        return Response.serverError().entity(response).build();
                    }

                    // keys() is called again because the first iterator is exhausted; this second
                    // pass writes each accepted key as text, so
                    // {"com.telberia.jira.plugins.extender.a":"1","other":"2"} writes only the
                    // first entry.
                    keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key.startsWith(EXTENDER_NAMESPACE) &&
                                !key.equalsIgnoreCase(EXTENDER_NAMESPACE_SCHEMES_HELPER)) {
                            log.warn("[" + EXTENDER_NAME + "][BACKUP/RESTORE][USER:: key=" +
                                    applicationUser.getKey() + " username=" + applicationUser.getUsername() +
                                    " displayName=" + applicationUser.getDisplayName() + "]" +
                                    " system restore :: " + key);
                            applicationProperties.setText(key, jsonObject.getString(key));
                        }
                    }
                    return Response.ok(response).build();
                } else if (log.isDebugEnabled()) log.debug("fileContent end");
            } catch (IOException | JSONException ex) {
                if (log.isDebugEnabled()) log.debug(ExceptionUtils.getStackTrace(ex));
                response.put("message", "Please attach correct Extender configuration backup " +
                        "*.ejson file.");
                return Response.serverError().entity(response).build();
            }
        }

        // Reached when no parts were uploaded or none of them had a name.
        response.put("message", "Please choose any Extender configuration backup *.ejson file.");
        return Response.serverError().entity(response).build();
    }
}
