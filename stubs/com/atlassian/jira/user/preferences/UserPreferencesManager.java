// Stand-in for Jira's UserPreferencesManager: a user's preferences over the user's property set (UserPropertyManager).
package com.atlassian.jira.user.preferences;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;

public class UserPreferencesManager {
    public ExtendedPreferences getExtendedPreferences(ApplicationUser user) {
        return new ExtendedPreferences(ComponentAccessor.getComponent(UserPropertyManager.class).getPropertySet(user));
    }
}
