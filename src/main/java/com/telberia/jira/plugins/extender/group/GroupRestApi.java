/*
 * Exposes two admin-only POST endpoints under /group that add or remove a batch of users from one
 * group and report the outcome for each user. Both follow the same pipeline: permission and
 * license checks, URL-decoding of the group name, a group-existence check, reading the users array
 * from the JSON body, sorting each name into one of three lists through ToolsHelper, applying the
 * membership changes through CrowdService, flushing the OfBiz caches if anything changed, and
 * returning the three lists as JSON. Any failing check returns ToolsHelper's prepared response
 * before the body is read.
 */
package com.telberia.jira.plugins.extender.group;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.crowd.embedded.ofbiz.OfBizCacheFlushingManager;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/group")
public class GroupRestApi {
    private static final Logger log = Logger.getLogger(GroupRestApi.class);

    /**
     * Supplies every permission, license, existence and membership check, plus the ready-made
     * error responses that both endpoints return.
     */
    private final ToolsHelper toolsHelper;
    private final CrowdService crowdService;

    public GroupRestApi(ToolsHelper toolsHelper, @JiraImport CrowdService crowdService) {
        this.toolsHelper = toolsHelper;
        this.crowdService = crowdService;
    }


    /**
     * Adds each listed user who exists and is not yet a member. For body {"users":["a","b","c"]},
     * where a is already a member, b exists and c does not, the result is usersAddedToGroup [b],
     * usersAlreadyInGroup [a] and usersNotExist [c]. A malformed body throws from the JSONObject
     * constructor, and the exception propagates out of the method.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{groupName}/addUsers")
    public Response groupAddUsers(@PathParam("groupName") String groupName, String reqUsers) throws Exception {

        if (log.isDebugEnabled()) {
            log.debug("GroupRestApi - addUsers - groupName: " + groupName);
            log.debug("GroupRestApi - addUsers - reqUsers: " + reqUsers);
        }

        Map<String, Object> response = new HashMap<String, Object>();

        // The admin check runs first, so a non-admin gets the permission response even when the
        // license or the group would also fail.
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // The path segment is decoded only after the checks above, so the debug log shows the raw
        // form, while the existence and membership checks use the decoded name.
        groupName = toolsHelper.decodeUrlParam(groupName);

        if (!toolsHelper.groupExist(groupName)) {
            return toolsHelper.groupNotExist(groupName);
        }

        JSONObject jsonObject = new JSONObject(reqUsers);
        ArrayList<String> usersArray = toolsHelper.getJsonArray(jsonObject, "users");

        ArrayList<String> usersToAdd = new ArrayList<String>();
        ArrayList<String> usersAlreadyInGroup = new ArrayList<String>();
        ArrayList<String> usersNotExist = new ArrayList<String>();


        // Names are not deduplicated: a name listed twice while outside the group lands in
        // usersToAdd twice and is passed to addUserToGroup twice.
        for (String user : usersArray) {
            if (toolsHelper.userExist(user)) {
                if (toolsHelper.isUserInGroup(user, groupName)) {
                    usersAlreadyInGroup.add(user);
                } else {
                    usersToAdd.add(user);
                }
            } else {
                usersNotExist.add(user);
            }
        }

        // Classification finishes before any write, so the reported lists reflect membership as it
        // was when the request arrived.
        for (String user : usersToAdd) {
            User crowdUser = this.crowdService.getUser(user);
            Group crowdGroup = this.crowdService.getGroup(groupName);
            this.crowdService.addUserToGroup(crowdUser, crowdGroup);
        }


        // Requests that add nobody skip the flush.
        if (!usersToAdd.isEmpty()) {
            flushCaches();
        }

        response.put("usersAddedToGroup", usersToAdd);
        response.put("usersNotExist", usersNotExist);
        response.put("usersAlreadyInGroup", usersAlreadyInGroup);

        return Response.ok(response).build();
    }


    /**
     * Mirrors groupAddUsers: existing members are removed, existing non-members go to
     * usersNotInGroup, and unknown names go to usersNotExist.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{groupName}/removeUsers")
    public Response groupRemoveUsers(@PathParam("groupName") String groupName, String reqUsers) throws Exception {
        // Unlike groupAddUsers, decoding happens before logging and the checks, so the debug
        // output shows the decoded name.
        groupName = toolsHelper.decodeUrlParam(groupName);

        if (log.isDebugEnabled()) {
            log.debug("GroupRestApi - removeUsers - groupName: " + groupName);
            log.debug("GroupRestApi - removeUsers - reqUsers: " + reqUsers);
        }

        Map<String, Object> response = new HashMap<String, Object>();

        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        if (!toolsHelper.groupExist(groupName)) {
            return toolsHelper.groupNotExist(groupName);
        }

        JSONObject jsonObject = new JSONObject(reqUsers);
        ArrayList<String> usersArray = toolsHelper.getJsonArray(jsonObject, "users");

        ArrayList<String> usersToRemove = new ArrayList<String>();
        ArrayList<String> usersNotInGroup = new ArrayList<String>();
        ArrayList<String> usersNotExist = new ArrayList<String>();

        for (String user : usersArray) {
            if (toolsHelper.userExist(user)) {
                if (!toolsHelper.isUserInGroup(user, groupName)) {
                    usersNotInGroup.add(user);
                } else {
                    usersToRemove.add(user);
                }
            } else {
                usersNotExist.add(user);
            }
        }

        for (String user : usersToRemove) {
            User crowdUser = this.crowdService.getUser(user);
            Group crowdGroup = this.crowdService.getGroup(groupName);
            this.crowdService.removeUserFromGroup(crowdUser, crowdGroup);
        }


        if (!usersToRemove.isEmpty()) {
            flushCaches();
        }

        // Two keys differ from the add endpoint (usersRemovedFromGroup, usersNotInGroup);
        // usersNotExist is shared by both.
        response.put("usersRemovedFromGroup", usersToRemove);
        response.put("usersNotExist", usersNotExist);
        response.put("usersNotInGroup", usersNotInGroup);

        return Response.ok(response).build();
    }

    /**
     * Looks the manager up through ComponentAccessor on each call instead of injecting it; it is
     * invoked only after at least one membership change.
     */
    private void flushCaches() {
        if (log.isDebugEnabled()) {
            log.debug("OfBizCacheFlushingManager - start flushCaches");
        }
        OfBizCacheFlushingManager ofBizCacheFlushingManager = ComponentAccessor.getComponent(OfBizCacheFlushingManager.class);

        ofBizCacheFlushingManager.flushCaches();
        if (log.isDebugEnabled()) {
            log.debug("OfBizCacheFlushingManager - end flushCaches");
        }
    }

}
