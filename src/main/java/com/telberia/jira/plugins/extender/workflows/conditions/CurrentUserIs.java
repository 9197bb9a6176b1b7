/*
 * Workflow condition that passes only when the logged-in user is one of the users whose keys are
 * stored in the selectedUser argument. An invalid license fails it first, and an empty or absent
 * selection lets everyone pass. Otherwise each key is looked up through ToolsHelper and compared
 * with the current user.
 */
package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.condition.AbstractJiraCondition;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

import org.apache.log4j.Logger;

public class CurrentUserIs extends AbstractJiraCondition {
    private static final Logger log = Logger.getLogger(CurrentUserIs.class);

    private final ToolsHelper toolsHelper;

    public CurrentUserIs(final ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }

    @Override
    public boolean passesCondition(final Map transientVars, final Map args, final PropertySet ps) {
    	ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    	String userKeys = (String) args.get("selectedUser");
    	
        // return false if the license is not valid
        if (!toolsHelper.isLicenseIsValid())
            return false;
        
        // return true if no user selected
        if (userKeys == null || userKeys.equals(""))
            return true;
        
        if (userKeys == null || userKeys.equals("")) {
        	return false;
        } else {
        	// Commas are turned into @@ so that lists saved with either separator split the same
        	// way; for example "u1,u2@@u3" yields the keys u1, u2 and u3, and any key that
        	// resolves to no user is skipped.
        	userKeys = userKeys.replaceAll(",", "@@");
            String[] userKeysString = userKeys.split("@@");
            for (String userKey : userKeysString) {
            	ApplicationUser applicationUser = toolsHelper.getUserByKey(userKey);
            	if (applicationUser != null && applicationUser.equals(currentUser)) {
            		return true;
            	}
            }
        }
        
        return false;
    }

}
