// Stand-in for Jira's ProjectRoleManager: project roles in memory, each also a "ProjectRole" row (id, name, description); their members per project (users and groups) are the entity engine's "ProjectRoleActor" rows, as Jira keeps them.
package com.atlassian.jira.security.roles;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

/** A member is a "ProjectRoleActor" row: pid, projectroleid, roletype (a user's key or a group's name by type), roletypeparameter. */
public class ProjectRoleManager {
    private static final String USER_ACTOR = "atlassian-user-role-actor";
    private static final String GROUP_ACTOR = "atlassian-group-role-actor";

    private final Map<Long, ProjectRole> roles = new LinkedHashMap<>();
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
        addActor(role, project, USER_ACTOR, user.getKey());
    }

    public void addGroupToProjectRole(String groupName, ProjectRole role, Project project) {
        addActor(role, project, GROUP_ACTOR, groupName);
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
        for (GenericValue actor : actors(role, project)) {
            String parameter = actor.getString("roletypeparameter");
            if (USER_ACTOR.equals(actor.getString("roletype")) ? parameter.equals(user.getKey())
                    : ComponentAccessor.getGroupManager().isUserInGroup(user, parameter)) {
                return true;
            }
        }
        return false;
    }

    private static void addActor(ProjectRole role, Project project, String type, String parameter) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("pid", project.getId());
        fields.put("projectroleid", role.getId());
        fields.put("roletype", type);
        fields.put("roletypeparameter", parameter);
        ComponentAccessor.getComponent(DelegatorInterface.class).create(new GenericValue("ProjectRoleActor", fields));
    }

    private static List<GenericValue> actors(ProjectRole role, Project project) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("pid", project.getId());
        fields.put("projectroleid", role.getId());
        try {
            return ComponentAccessor.getComponent(DelegatorInterface.class).findByAnd("ProjectRoleActor", fields);
        } catch (GenericEntityException e) {
            throw new IllegalStateException(e);
        }
    }
}
