/*
 * Prepares the Velocity parameters for adding, editing and viewing the current-user condition, and
 * turns the submitted form into the stored selectedUser argument. Users are kept as one string of
 * user keys joined by @@, with commas normalized to @@ when saving and again when reading. Edit
 * and view resolve each key through ToolsHelper and drop keys that match no user. For each
 * remaining user they ask AvatarService for the avatar, on behalf of the logged-in user. Every
 * screen also gets the license and plugin-removed flags.
 */
package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class CurrentUserIsFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginConditionFactory {
    private static final Logger log = Logger.getLogger(CurrentUserIsFactory.class);
    private final AvatarService avatarService;

    private final ToolsHelper toolsHelper;

    public CurrentUserIsFactory(@JiraImport final AvatarService avatarService,
    		final ToolsHelper toolsHelper) {
        this.avatarService = avatarService;
        this.toolsHelper = toolsHelper;
    }

    /**
     * The method called when the function is added.
     */
    @Override
    protected void getVelocityParamsForInput(final Map<String, Object> velocityParams) {
        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
        velocityParams.put("name", "");
    }

    /**
     * The method called when the function is edited.
     */
    @Override
    protected void getVelocityParamsForEdit(final Map<String, Object> velocityParams, final AbstractDescriptor descriptor) {
        // Edit reuses the add parameters for the license flags, then overrides name and adds the
        // per-user fields built below.
        getVelocityParamsForInput(velocityParams);
        
        String userKeys = toolsHelper.getWorkflowSingleValue(descriptor, "selectedUser");
        // Normalizing here too lets a value stored with commas split the same way as one stored
        // with @@.
        userKeys = userKeys.replaceAll(",", "@@");
        velocityParams.put("selectedUser", userKeys);
        velocityParams.put("name", "");
        
        String avatarUrl = "";
        String displayName = "";
        String key = "";
        String name = "";
        
        if (userKeys == null || userKeys.equals("")) {
        	avatarUrl = "";
        	displayName = "";
        	key = "";
        	name = "";
        } else {
            // The four strings are built in step: each resolved user appends to all of them with
            // the same @@ separator, so position n in every list refers to the same user. For keys
            // "a@@gone@@b", where gone resolves to nobody, key becomes "a@@b" and the other lists
            // also hold two entries.
            String[] userKeysString=userKeys.split("@@");
            for (String userKey : userKeysString) {
            	ApplicationUser applicationUser = toolsHelper.getUserByKey(userKey);
            	if (applicationUser != null) {
                	String insert = "";
            		// The separator is decided from avatarUrl alone, which is non-empty once the
            		// first user's avatar id has been appended.
            		if (!avatarUrl.equals("")) {
            			insert += "@@";
            		}
            		avatarUrl += insert + avatarService.getAvatar(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), applicationUser).getId();
            		// Display names are HTML-escaped before they reach the template; keys and
            		// names are passed unescaped.
            		displayName += insert + StringEscapeUtils.escapeHtml(applicationUser.getDisplayName());
            		key += insert + applicationUser.getKey();
            		name += insert + applicationUser.getName();
                }
            }
        }
        
        velocityParams.put("avatarUrl", avatarUrl);
        velocityParams.put("displayName", displayName);
        velocityParams.put("key", key);
        velocityParams.put("name", name);
        velocityParams.put("selectedUser", userKeys);
    }

    /**
     * The method called when the function is viewed.
     */
    @Override
    protected void getVelocityParamsForView(final Map<String, Object> velocityParams, final AbstractDescriptor descriptor) {
    	String userKeys = toolsHelper.getWorkflowSingleValue(descriptor, "selectedUser");
    	userKeys = userKeys.replaceAll(",", "@@");
        velocityParams.put("selectedUser", userKeys);
        
        String selectedUserFullName = "";
        int selectedUserSize = 0;
        
        velocityParams.put("selectedUserFullName", selectedUserFullName);
        if (userKeys == null || userKeys.equals("")) {
        	selectedUserFullName = "";
        	selectedUserSize = 0;
        } else {
            // Each resolved user becomes an HTML fragment: an extra-small avatar image pointing at
            // the useravatar servlet under the configured jira.baseurl, followed by the escaped
            // display name and username in brackets. Fragments are joined by @@ and
            // selectedUserSize counts them, so keys that match no user add neither a fragment nor
            // a count.
            String[] userKeysString=userKeys.split("@@");
            for (String userKey : userKeysString) {
            	ApplicationUser applicationUser = toolsHelper.getUserByKey(userKey);
            	if (applicationUser != null) {
            		if (!selectedUserFullName.equals("")) {
            			selectedUserFullName += "@@";
            		}	
            		
            		selectedUserSize ++;
        	        String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        	        Long avatarId = avatarService.getAvatar(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), applicationUser).getId();
        	            	       
            		selectedUserFullName += "<span class=\"aui-avatar aui-avatar-xsmall\" style=\"margin-right: 5px;\">";
            		selectedUserFullName += "<span class=\"aui-avatar-inner\">";
            		// The user key is HTML-escaped both in the image URL and in the alt text
            		// because it is placed inside attribute values.
            		selectedUserFullName += "<img src=\"" + baseUrl + "/secure/useravatar?size=xsmall&ownerId=" + StringEscapeUtils.escapeHtml(applicationUser.getKey()) + "&avatarId=" + avatarId + "\" alt=\"" + StringEscapeUtils.escapeHtml(applicationUser.getKey()) + "\">";
            		selectedUserFullName += "</span>";
            		selectedUserFullName += "</span>";
            		selectedUserFullName += StringEscapeUtils.escapeHtml(applicationUser.getDisplayName()) + " (" + StringEscapeUtils.escapeHtml(applicationUser.getUsername()) + ")"; 
                }
            }
        }
        
        // This put replaces the empty placeholder stored before the loop.
        velocityParams.put("selectedUserFullName", selectedUserFullName);
        velocityParams.put("selectedUserSize", selectedUserSize);
        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
    }

    /**
     * The method is called when the function is saved and returns the values
     * to store in the function XML.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> getDescriptorParams(final Map<String, Object> params) {
    	String selectedUser = toolsHelper.extractWorkflowParams(params, "selectedUser");
    	// Commas become @@ before saving, so the condition and the edit and view screens only need
    	// to split on @@.
    	selectedUser = selectedUser.replaceAll(",", "@@");
        final Map<String, String> mapParams = new HashMap<String, String>();
        mapParams.put("selectedUser", selectedUser);
        return mapParams;
    }
}
