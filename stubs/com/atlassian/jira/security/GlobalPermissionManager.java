// Stand-in for Jira's GlobalPermissionManager: global permissions granted to groups, in memory; each grant is also a "GlobalPermissionEntry" row (id, permission, group_id).
package com.atlassian.jira.security;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.GlobalPermissionType;
import com.atlassian.jira.user.ApplicationUser;

import io.atlassian.fugue.Option;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

public class GlobalPermissionManager {
    private final Map<GlobalPermissionKey, Set<String>> groupsByPermission = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(10000);

    public void addPermission(GlobalPermissionKey permission, String groupName) {
        if (groupsByPermission.computeIfAbsent(permission, key -> ConcurrentHashMap.newKeySet()).add(groupName)) {
            ComponentAccessor.getComponent(DelegatorInterface.class).create(new GenericValue("GlobalPermissionEntry",
                    UtilMisc.toMap("id", ids.incrementAndGet(), "permission", permission.name(), "group_id", groupName)));
        }
    }

    /** The global permission of that key (a GlobalPermissionKey name), if there is one. */
    public Option<GlobalPermissionType> getGlobalPermission(String permissionKey) {
        for (GlobalPermissionKey key : GlobalPermissionKey.values()) {
            if (key.name().equals(permissionKey)) {
                return Option.some(new GlobalPermissionType(key));
            }
        }
        return Option.none();
    }

    /**
     * Only group grants count here, unlike Jira, where the system administrator permission also
     * implies the administrator one.
     */
    public boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user) {
        for (String groupName : groupsByPermission.getOrDefault(permission, Collections.emptySet())) {
            if (ComponentAccessor.getGroupManager().isUserInGroup(user, groupName)) {
                return true;
            }
        }
        return false;
    }
}
