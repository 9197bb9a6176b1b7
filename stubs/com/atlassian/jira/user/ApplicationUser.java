// Stand-in for Jira's ApplicationUser: a plain user record (and the principal of its sessions); the key of a new user is its lower-case name.
package com.atlassian.jira.user;

import java.security.Principal;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Anyone can construct this concrete class, whereas in Jira ApplicationUser is an interface whose
 * instances come from Jira itself.
 */
public class ApplicationUser implements Principal {
    private static final AtomicLong ids = new AtomicLong(10000);

    private final Long id;
    private final String key;
    private final String username;
    private final String displayName;
    private final String emailAddress;
    private final boolean active;

    /** An active new user with the next free id. */
    public ApplicationUser(String username, String displayName, String emailAddress) {
        this(ids.incrementAndGet(), username.toLowerCase(Locale.ROOT), username, displayName, emailAddress, true);
    }

    public ApplicationUser(Long id, String key, String username, String displayName, String emailAddress, boolean active) {
        this.id = id;
        this.key = key;
        this.username = username;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.active = active;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    @Override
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
