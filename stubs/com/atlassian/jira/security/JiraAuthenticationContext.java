// Stand-in for Jira's JiraAuthenticationContext: the logged-in user of the current thread.
package com.atlassian.jira.security;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;

public class JiraAuthenticationContext {
    private final ThreadLocal<ApplicationUser> loggedInUser = new ThreadLocal<>();

    public ApplicationUser getLoggedInUser() {
        return loggedInUser.get();
    }

    public void setLoggedInUser(ApplicationUser user) {
        loggedInUser.set(user);
    }

    /** The locale of the logged-in user, as the LocaleManager gives it. */
    public Locale getLocale() {
        return ComponentAccessor.getLocaleManager().getLocaleFor(getLoggedInUser());
    }
}
