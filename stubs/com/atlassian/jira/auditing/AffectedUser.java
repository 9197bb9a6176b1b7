// Stand-in for Jira's AffectedUser: the user an audit record is about.
package com.atlassian.jira.auditing;

import com.atlassian.jira.user.ApplicationUser;

public class AffectedUser {
    private final ApplicationUser user;

    public AffectedUser(ApplicationUser user) {
        this.user = user;
    }
}
