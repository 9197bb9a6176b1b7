// Stand-in for Jira's UserManager: the users of the stand-in, with their passwords, in memory.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class UserManager {
    private final Map<String, ApplicationUser> usersByKey = new ConcurrentHashMap<>();
    private final Map<String, String> passwordsByKey = new ConcurrentHashMap<>();

    public void addUser(ApplicationUser user, String password) {
        usersByKey.put(user.getKey(), user);
        passwordsByKey.put(user.getKey(), password);
    }

    /** Replaces the stored record of the user with the same key; the password stays. */
    public void updateUser(ApplicationUser user) {
        if (usersByKey.containsKey(user.getKey())) {
            usersByKey.put(user.getKey(), user);
        }
    }

    public void setPassword(ApplicationUser user, String password) {
        if (usersByKey.containsKey(user.getKey())) {
            passwordsByKey.put(user.getKey(), password);
        }
    }

    /** The stand-in's users all live in its one internal store, which can change each user it holds. */
    public boolean canUpdateUser(ApplicationUser user) {
        return user != null && usersByKey.containsKey(user.getKey());
    }

    public boolean canUpdateUserPassword(ApplicationUser user) {
        return canUpdateUser(user);
    }

    /** The user with this name and password, or null. */
    public ApplicationUser authenticate(String userName, String password) {
        ApplicationUser user = getUserByName(userName);
        return user != null && user.isActive() && password.equals(passwordsByKey.get(user.getKey())) ? user : null;
    }

    public ApplicationUser getUserByKey(String userKey) {
        return userKey == null ? null : usersByKey.get(userKey);
    }

    public ApplicationUser getUserByName(String userName) {
        if (userName == null) {
            return null;
        }
        for (ApplicationUser user : usersByKey.values()) {
            if (user.getUsername().toLowerCase(Locale.ROOT).equals(userName.toLowerCase(Locale.ROOT))) {
                return user;
            }
        }
        return null;
    }

    public Optional<ApplicationUser> getUserById(Long id) {
        return usersByKey.values().stream().filter(user -> user.getId().equals(id)).findFirst();
    }

    public Collection<ApplicationUser> getAllUsers() {
        return new ArrayList<>(usersByKey.values());
    }
}
