// Stand-in for Jira's UserSearchService: searches the stand-in's users by name, display name or email.
package com.atlassian.jira.bc.user.search;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class UserSearchService {
    public List<ApplicationUser> findUsers(String query, UserSearchParams params) {
        String text = query == null ? "" : query.toLowerCase(Locale.ROOT);
        // A match is any substring of the joined name, display name and email, where Jira matches
        // the starts of names and words.
        return ComponentAccessor.getUserManager().getAllUsers().stream()
                .filter(user -> user.isActive() ? params.includeActive : params.includeInactive)
                .filter(user -> (text.isEmpty() && params.allowEmptyQuery) || (!text.isEmpty()
                        && (user.getUsername() + " " + user.getDisplayName() + " " + user.getEmailAddress()).toLowerCase(Locale.ROOT).contains(text)))
                .limit(params.maxResults)
                .collect(Collectors.toList());
    }

    /** The active users whose email address is this one, ignoring case. */
    public Iterable<ApplicationUser> findUsersByEmail(String email) {
        return ComponentAccessor.getUserManager().getAllUsers().stream()
                .filter(user -> user.isActive() && user.getEmailAddress() != null && user.getEmailAddress().equalsIgnoreCase(email))
                .collect(Collectors.toList());
    }
}
