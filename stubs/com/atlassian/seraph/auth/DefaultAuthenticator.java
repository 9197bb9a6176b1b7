// Stand-in for Seraph's DefaultAuthenticator: checks passwords against the stand-in's UserManager and logs a user in by putting the principal into the HTTP session and the JiraAuthenticationContext.
package com.atlassian.seraph.auth;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultAuthenticator implements Authenticator {
    /** The session attribute that holds the logged-in principal. */
    public static final String LOGGED_IN_KEY = "seraph_defaultauthenticator_user";

    protected Principal getUser(String username) {
        return ComponentAccessor.getUserManager().getUserByName(username);
    }

    protected boolean authenticate(Principal user, String password) {
        return user != null && ComponentAccessor.getUserManager().authenticate(user.getName(), password) != null;
    }

    protected void putPrincipalInSessionContext(HttpServletRequest request, Principal principal) {
        request.getSession().setAttribute(LOGGED_IN_KEY, principal);
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(principal == null ? null
                : principal instanceof ApplicationUser ? (ApplicationUser) principal
                : ComponentAccessor.getUserManager().getUserByName(principal.getName()));
    }

    /** Logs the user in for the session; false for an inactive or unknown user. */
    protected boolean authoriseUserAndEstablishSession(HttpServletRequest request, HttpServletResponse response, Principal principal) {
        ApplicationUser user = principal == null ? null : ComponentAccessor.getUserManager().getUserByName(principal.getName());
        if (user == null || !user.isActive()) {
            return false;
        }
        putPrincipalInSessionContext(request, user);
        return true;
    }
}
