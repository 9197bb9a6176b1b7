// Stand-in for Jira's ProjectRoleManager: project roles and their members per project (users and groups), in memory;
// each role is also a "ProjectRole" row (id, name, description).
package com.atlassian.jira.security.roles;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

public class ProjectRoleManager {
    private final Map<Long, ProjectRole> roles = new LinkedHashMap<>();
    private final Map<String, Set<String>> usersByMembership = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> groupsByMembership = new ConcurrentHashMap<>();
    private long nextId = 10000;

    /** Stores the role under the next free id. */
    public synchronized ProjectRole createRole(ProjectRole role) {
        ProjectRole stored = new ProjectRole(nextId++, role.getName(), role.getDescription());
        roles.put(stored.getId(), stored);
        ComponentAccessor.getComponent(DelegatorInterface.class).store(new GenericValue("ProjectRole",
                UtilMisc.toMap("id", stored.getId(), "name", stored.getName(), "description", stored.getDescription())));
        return stored;
    }

    public void addUserToProjectRole(ApplicationUser user, ProjectRole role, Project project) {
        usersByMembership.computeIfAbsent(membership(role, project), key -> ConcurrentHashMap.newKeySet()).add(user.getKey());
    }

    public void addGroupToProjectRole(String groupName, ProjectRole role, Project project) {
        groupsByMembership.computeIfAbsent(membership(role, project), key -> ConcurrentHashMap.newKeySet()).add(groupName);
    }

    public synchronized Collection<ProjectRole> getProjectRoles() {
        return new ArrayList<>(roles.values());
    }

    /** Null for an unknown id. */
    public synchronized ProjectRole getProjectRole(Long id) {
        return roles.get(id);
    }

    /** Whether the user is a member of the role in the project, directly or through a group. */
    public boolean isUserInProjectRole(ApplicationUser user, ProjectRole role, Project project) {
        if (user == null || role == null || project == null) {
            return false;
        }
        String membership = membership(role, project);
        if (usersByMembership.getOrDefault(membership, Collections.emptySet()).contains(user.getKey())) {
            return true;
        }
        for (String groupName : groupsByMembership.getOrDefault(membership, Collections.emptySet())) {
            if (ComponentAccessor.getGroupManager().isUserInGroup(user, groupName)) {
                return true;
            }
        }
        return false;
    }

    private static String membership(ProjectRole role, Project project) {
        return project.getId() + "/" + role.getId();
    }
}
