// Stand-in for Jira's UserService: validates and stores changed users in the stand-in's UserManager.
package com.atlassian.jira.bc.user;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

public class UserService {
    /** Valid when the user (by key) is one the UserManager holds and can change. */
    public UpdateUserValidationResult validateUpdateUser(ApplicationUser user) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        UserManager userManager = ComponentAccessor.getUserManager();
        // Only the stored user's existence and canUpdateUser are checked; Jira also checks the
        // logged-in user's right to change this user.
        ApplicationUser stored = user == null ? null : userManager.getUserByKey(user.getKey());
        if (stored == null) {
            errors.addErrorMessage("The user does not exist.");
        } else if (!userManager.canUpdateUser(stored)) {
            errors.addErrorMessage("The user cannot be changed.");
        }
        return new UpdateUserValidationResult(errors, user);
    }

    public void updateUser(UpdateUserValidationResult result) {
        if (!result.isValid()) {
            throw new IllegalStateException("The user update is not valid");
        }
        ComponentAccessor.getUserManager().updateUser(result.user);
    }

    public static class UpdateUserValidationResult {
        private final ErrorCollection errorCollection;
        private final ApplicationUser user;

        public UpdateUserValidationResult(ErrorCollection errorCollection, ApplicationUser user) {
            this.errorCollection = errorCollection;
            this.user = user;
        }

        public boolean isValid() {
            return !errorCollection.hasAnyErrors();
        }
    }
}
