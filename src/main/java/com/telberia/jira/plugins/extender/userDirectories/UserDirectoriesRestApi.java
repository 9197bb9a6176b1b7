/*
 * Provides two REST endpoints for the user directories. One lists every directory with its state
 * and the result of its latest synchronisation, and the other starts a cache synchronisation for a
 * single directory. Both run the same two ToolsHelper checks first, administrator and then
 * licence, and return the helper's response unchanged when either check fails. The listing reads
 * directories from a CrowdDirectoryService fetched on each request, while synchronisation state
 * and triggering go through the injected DirectoryManager. Failures come back as a server error
 * status with a JSON map whose message names the directory id.
 */
package com.telberia.jira.plugins.extender.userDirectories;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationInformation;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationRoundInformation;
import com.atlassian.crowd.exception.DirectoryInstantiationException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.SynchronisationMode;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * REST API
 */
@Path("/userDirectories")
public class UserDirectoriesRestApi {

    private static final Logger log = Logger.getLogger(UserDirectoriesRestApi.class);

    ToolsHelper toolsHelper;

    private final DirectoryManager directoryManager;

    /**
     * Both collaborators are supplied by the plugin container, and DirectoryManager is imported
     * from the host Jira application.
     */
    public UserDirectoriesRestApi(ToolsHelper toolsHelper, @JiraImport DirectoryManager directoryManager) {
        this.toolsHelper = toolsHelper;
        this.directoryManager = directoryManager;
    }

    @GET
    @Produces("application/json")
    @Path("/all")
    public Response getAllUserDirectories(@Context HttpServletRequest request) throws DirectoryInstantiationException, DirectoryNotFoundException {

        if (log.isDebugEnabled()) {
            log.debug("getAllUserDirectories");
        }


        Map<String, Object> response = new HashMap<>();

        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // This service is fetched through the static locator on every call instead of being
        // injected like DirectoryManager.
        CrowdDirectoryService crowdDirectoryService =
                ComponentLocator.getComponent(CrowdDirectoryService.class );


        // The count is stored as a string, not a number, so three directories give "3".
        response.put("results",""+crowdDirectoryService.findAllDirectories().size());

        ArrayList<Map<String, Object> > directoryArray=new ArrayList<>();

        // Positions start at 1 and follow the iteration order of findAllDirectories, so the second
        // directory listed gets 2.
        int position=1;
        for (Directory directory : crowdDirectoryService.findAllDirectories() ) {

            Map<String, Object> directoryMap=new HashMap<>();
            directoryMap.put("name",directory.getName());
            directoryMap.put("description",directory.getDescription());
            directoryMap.put("position",position);
            position++;
            directoryMap.put("id",directory.getId());
            directoryMap.put("active",directory.isActive());
            DirectorySynchronisationInformation directorySynchronisationInformation=directoryManager.getDirectorySynchronisationInformation(directory.getId());
            // A directory with no synchronisation information gets no lastSync keys at all, so
            // clients must treat those keys as optional.
            if (directorySynchronisationInformation!=null){
                DirectorySynchronisationRoundInformation directorySynchronisationRoundInformation=directorySynchronisationInformation.getLastRound();
                if (directorySynchronisationRoundInformation!=null){
                    directoryMap.put("lastSyncStartDate",directorySynchronisationRoundInformation.getStartTime());
                    directoryMap.put("lastSyncDuration",directorySynchronisationRoundInformation.getDurationMs());
                    directoryMap.put("lastSyncStatusKey",directorySynchronisationRoundInformation.getStatusKey());
                }


            }

            directoryArray.add(directoryMap);
        }
        response.put("userDirectories",directoryArray);

        return Response.ok(response).build();

    }

    /**
     * Both query flags default to false when absent, which gives an incremental run in the
     * foreground.
     */
    @POST
    @Produces("application/json")
    @Path("{directoryId}/synchronize")
    public Response synchronizeUserDirectories(@PathParam("directoryId") Long directoryId,
                                               @QueryParam("fullSynchronisation") boolean fullSynchronisation,
                                               @QueryParam("runInBackground") boolean runInBackground,
                                               @Context HttpServletRequest request) {

        if (log.isDebugEnabled()) {
            log.debug("synchronizeUserDirectories: directoryId:"+directoryId);
            log.debug("synchronizeUserDirectories: fullSynchronisation:"+fullSynchronisation);
            log.debug("synchronizeUserDirectories: runInBackground:"+runInBackground);
        }

        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }



        Map<String, Object> response = new HashMap<>();
        try {
            // An unknown id raises DirectoryNotFoundException, which the first catch below turns
            // into a "not found" message.
            Directory directory= directoryManager.findDirectoryById(directoryId);
            // These three checks run in this order, and each returns a server error with its own
            // message; a directory that is already synchronising is refused, not queued.
            if (!directory.isActive()){
                response.put("message","directory '"+directoryId+"' is not active");
                return Response.serverError().entity(response).build();
            }
            if (!directoryManager.isSynchronisable(directoryId)){
                response.put("message","directory '"+directoryId+"' is not synchronisable");
                return Response.serverError().entity(response).build();
            }
            if (directoryManager.isSynchronising(directoryId)) {
                response.put("message", "directory '" + directoryId + "' is now synchronising");
                return Response.serverError().entity(response).build();
            }
            // fullSynchronisation=true selects FULL; otherwise the mode is INCREMENTAL.
            SynchronisationMode synchronisationMode= fullSynchronisation ? SynchronisationMode.FULL : SynchronisationMode.INCREMENTAL;
            // The three-argument overload always receives true for runInBackground here, and the
            // foreground case uses the two-argument overload instead.
            if (runInBackground) {
                directoryManager.synchroniseCache(directoryId,synchronisationMode,runInBackground);
            } else {
                directoryManager.synchroniseCache(directoryId,synchronisationMode);

            }
        } catch (DirectoryNotFoundException de) {
            response.put("message", "directory '" + directoryId + "' not found");
            return Response.serverError().entity(response).build();
        } catch (Exception e) {
            response.put("message", "internal '" + directoryId + "' error");
            response.put("details", ExceptionUtils.getStackTrace(e));
            if (log.isDebugEnabled()) {
                log.debug(ExceptionUtils.getStackTrace(e));
            }
            return Response.serverError().entity(response).build();
        }

        // The wording differs because, in background mode, the synchronisation has only been
        // requested when this point is reached, not finished.
        if (runInBackground){
            response.put("message", "synchronization request for directory '" + directoryId + "' has been sent");
        } else {
            response.put("message", "directory '" + directoryId + "' has been synchronized");
        }


        return Response.ok(response).build();
    }


}
