// Stand-in for Jira's UserUtil: changes passwords in the stand-in's UserManager.
package com.atlassian.jira.user.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

public class UserUtil {
    public void changePassword(ApplicationUser user, String newPassword) {
        UserManager userManager = ComponentAccessor.getUserManager();
        if (!userManager.canUpdateUserPassword(user)) {
            throw new IllegalArgumentException("The password of user " + user + " cannot be changed");
        }
        userManager.setPassword(user, newPassword);
    }
}
