// Stand-in for Jira's PermissionManager: the project permissions (the system ones that ProjectPermissions names, and any added), and grants of a permission in a project to groups, in memory.
package com.atlassian.jira.security;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermission;
import com.atlassian.jira.permission.ProjectPermissionCategory;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

import io.atlassian.fugue.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionManager {
    private final Map<ProjectPermissionKey, ProjectPermission> permissions = new LinkedHashMap<>();
    private final Map<String, Set<String>> groupsByGrant = new ConcurrentHashMap<>();

    /**
     * Only these three system permissions are registered here, while Jira registers every system
     * project permission.
     */
    public PermissionManager() {
        addSystemPermission(ProjectPermissions.ADMINISTER_PROJECTS, ProjectPermissionCategory.PROJECTS);
        addSystemPermission(ProjectPermissions.VIEW_READONLY_WORKFLOW, ProjectPermissionCategory.PROJECTS);
        addSystemPermission(ProjectPermissions.TRANSITION_ISSUES, ProjectPermissionCategory.ISSUES);
    }

    private void addSystemPermission(ProjectPermissionKey key, ProjectPermissionCategory category) {
        addProjectPermission(new ProjectPermission(key.toString(), category, "admin.permissions." + key,
                "admin.permissions.descriptions." + key));
    }

    public synchronized void addProjectPermission(ProjectPermission permission) {
        permissions.put(new ProjectPermissionKey(permission.getKey()), permission);
    }

    /** Grants the permission in the project to the members of the group. */
    public void addPermission(ProjectPermissionKey permission, Project project, String groupName) {
        groupsByGrant.computeIfAbsent(grant(permission, project), key -> ConcurrentHashMap.newKeySet()).add(groupName);
    }

    public synchronized Collection<ProjectPermission> getAllProjectPermissions() {
        return new ArrayList<>(permissions.values());
    }

    public synchronized Option<ProjectPermission> getProjectPermission(ProjectPermissionKey key) {
        return Option.option(permissions.get(key));
    }

    /**
     * Only group grants added through addPermission count, and a null user is always refused; Jira
     * instead checks the project's permission scheme and lets an anonymous user through where the
     * scheme grants the permission to anyone.
     */
    public boolean hasPermission(ProjectPermissionKey permission, Project project, ApplicationUser user) {
        if (user == null || project == null) {
            return false;
        }
        for (String groupName : groupsByGrant.getOrDefault(grant(permission, project), Collections.emptySet())) {
            if (ComponentAccessor.getGroupManager().isUserInGroup(user, groupName)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPermission(ProjectPermissionKey permission, Issue issue, ApplicationUser user) {
        return issue != null && hasPermission(permission, issue.getProjectObject(), user);
    }

    private static String grant(ProjectPermissionKey permission, Project project) {
        return project.getId() + "/" + permission;
    }
}
