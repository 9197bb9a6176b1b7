// Stand-in for Jira's ApplicationUser: a plain user record; the key is the lower-case user name.
package com.atlassian.jira.user;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class ApplicationUser {
    private static final AtomicLong ids = new AtomicLong(10000);

    private final Long id = ids.incrementAndGet();
    private final String key;
    private final String username;
    private final String displayName;
    private final String emailAddress;
    private final boolean active = true;

    public ApplicationUser(String username, String displayName, String emailAddress) {
        this.key = username.toLowerCase(Locale.ROOT);
        this.username = username;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return username;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ApplicationUser && ((ApplicationUser) other).key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return username + "(" + key + ")";
    }
}
