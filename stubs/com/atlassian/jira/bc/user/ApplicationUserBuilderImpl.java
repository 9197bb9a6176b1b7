// Stand-in for Jira's ApplicationUserBuilderImpl: a changed copy of a user, same id and key.
package com.atlassian.jira.bc.user;

import com.atlassian.jira.user.ApplicationUser;

public class ApplicationUserBuilderImpl {
    private final ApplicationUser user;
    private boolean active;

    public ApplicationUserBuilderImpl(ApplicationUser user) {
        this.user = user;
        this.active = user.isActive();
    }

    public ApplicationUserBuilderImpl active(boolean active) {
        this.active = active;
        return this;
    }

    public ApplicationUser build() {
        return new ApplicationUser(user.getId(), user.getKey(), user.getUsername(), user.getDisplayName(), user.getEmailAddress(), active);
    }
}
