// Stand-in for Jira's JiraAuthenticationContext: the logged-in user of the current thread.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

public class JiraAuthenticationContext {
    private final ThreadLocal<ApplicationUser> loggedInUser = new ThreadLocal<>();

    public ApplicationUser getLoggedInUser() {
        return loggedInUser.get();
    }

    public void setLoggedInUser(ApplicationUser user) {
        loggedInUser.set(user);
    }
}
