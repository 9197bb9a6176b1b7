// Stand-in for Jira's GlobalPermissionManager: global permissions granted to groups, in memory.
package com.atlassian.jira.security;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalPermissionManager {
    private final Map<GlobalPermissionKey, Set<String>> groupsByPermission = new ConcurrentHashMap<>();

    public void addPermission(GlobalPermissionKey permission, String groupName) {
        groupsByPermission.computeIfAbsent(permission, key -> ConcurrentHashMap.newKeySet()).add(groupName);
    }

    public boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user) {
        for (String groupName : groupsByPermission.getOrDefault(permission, Collections.emptySet())) {
            if (ComponentAccessor.getGroupManager().isUserInGroup(user, groupName)) {
                return true;
            }
        }
        return false;
    }
}
