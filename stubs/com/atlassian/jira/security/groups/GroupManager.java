// Stand-in for Jira's GroupManager: groups and their members (user keys) in memory; each group is also a "Group" row (groupName), each member a "Membership" row (parentName, childName = user name).
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

public class GroupManager {
    private final Map<String, Set<String>> membersByGroup = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public synchronized Group createGroup(String groupName) {
        if (membersByGroup.putIfAbsent(groupName, ConcurrentHashMap.newKeySet()) == null) {
            ComponentAccessor.getComponent(DelegatorInterface.class).create(new GenericValue("Group", UtilMisc.toMap("groupName", groupName)));
        }
        return getGroup(groupName);
    }

    public synchronized void addUserToGroup(ApplicationUser user, Group group) {
        // A group that does not exist yet is created here first, while Jira fails with
        // GroupNotFoundException.
        createGroup(group.getName());
        if (membersByGroup.get(group.getName()).add(user.getKey())) {
            ComponentAccessor.getComponent(DelegatorInterface.class).create(new GenericValue("Membership",
                    UtilMisc.toMap("parentName", getGroup(group.getName()).getName(), "childName", user.getName())));
        }
    }

    public synchronized void removeUserFromGroup(ApplicationUser user, Group group) {
        if (groupExists(group.getName()) && membersByGroup.get(group.getName()).remove(user.getKey())) {
            ComponentAccessor.getComponent(DelegatorInterface.class).removeByAnd("Membership",
                    UtilMisc.toMap("parentName", getGroup(group.getName()).getName(), "childName", user.getName()));
        }
    }

    public synchronized boolean groupExists(String groupName) {
        return membersByGroup.containsKey(groupName);
    }

    public synchronized Group getGroup(String groupName) {
        for (String name : membersByGroup.keySet()) {
            if (name.equalsIgnoreCase(groupName)) {
                return new Group(name);
            }
        }
        return null;
    }

    /**
     * Only direct members count here, while Jira also counts membership through nested groups when
     * nesting is enabled.
     */
    public synchronized boolean isUserInGroup(ApplicationUser user, String groupName) {
        return user != null && groupExists(groupName) && membersByGroup.get(groupName).contains(user.getKey());
    }

    public boolean isUserInGroup(ApplicationUser user, Group group) {
        return group != null && isUserInGroup(user, group.getName());
    }

    public synchronized Collection<String> getGroupNamesForUser(ApplicationUser user) {
        Collection<String> names = new ArrayList<>();
        for (Map.Entry<String, Set<String>> group : membersByGroup.entrySet()) {
            if (user != null && group.getValue().contains(user.getKey())) {
                names.add(group.getKey());
            }
        }
        return names;
    }

    public Collection<Group> getGroupsForUser(ApplicationUser user) {
        Collection<Group> groups = new ArrayList<>();
        for (String name : getGroupNamesForUser(user)) {
            groups.add(new Group(name));
        }
        return groups;
    }

    public synchronized Collection<Group> getAllGroups() {
        Collection<Group> groups = new ArrayList<>();
        for (String name : membersByGroup.keySet()) {
            groups.add(new Group(name));
        }
        return groups;
    }
}
