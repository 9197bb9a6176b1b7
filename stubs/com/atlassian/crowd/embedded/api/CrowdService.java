// Stand-in for Crowd's CrowdService: the stand-in's users (UserManager) and groups (GroupManager) as Crowd sees them, with user attributes kept in memory per user.
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CrowdService {
    private final Map<String, Map<String, String>> attributesByUserKey = new ConcurrentHashMap<>();

    /** The user of that name, or null. */
    public User getUser(String name) {
        ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(name);
        return user == null ? null : new User(user.getName());
    }

    public UserWithAttributes getUserWithAttributes(String name) {
        ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(name);
        if (user == null) {
            return null;
        }
        return new UserWithAttributes(user.getName(), attributesByUserKey.getOrDefault(user.getKey(), Collections.emptyMap()));
    }

    /** Stores the attribute; an empty value removes it (FilterTokens clears its login values so). */
    public void setUserAttribute(User user, String key, String value) throws OperationNotPermittedException {
        Map<String, String> attributes = attributesByUserKey.computeIfAbsent(applicationUser(user).getKey(), k -> new ConcurrentHashMap<>());
        if (value.isEmpty()) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    public Group getGroup(String name) {
        return ComponentAccessor.getGroupManager().getGroup(name);
    }

    public void addUserToGroup(User user, Group group) throws OperationNotPermittedException {
        ComponentAccessor.getGroupManager().addUserToGroup(applicationUser(user), existingGroup(group));
    }

    public void removeUserFromGroup(User user, Group group) throws OperationNotPermittedException {
        ComponentAccessor.getGroupManager().removeUserFromGroup(applicationUser(user), existingGroup(group));
    }

    /**
     * A missing user or group raises OperationNotPermittedException here, where Crowd's
     * CrowdService throws UserNotFoundException or GroupNotFoundException.
     */
    private static ApplicationUser applicationUser(User user) throws OperationNotPermittedException {
        ApplicationUser applicationUser = user == null ? null : ComponentAccessor.getUserManager().getUserByName(user.getName());
        if (applicationUser == null) {
            throw new OperationNotPermittedException("No such user: " + user);
        }
        return applicationUser;
    }

    private static Group existingGroup(Group group) throws OperationNotPermittedException {
        if (group == null || !ComponentAccessor.getGroupManager().groupExists(group.getName())) {
            throw new OperationNotPermittedException("No such group: " + (group == null ? null : group.getName()));
        }
        return group;
    }
}
