// Stand-in for Jira's ProjectManager: the projects of the stand-in, in memory, each also a "Project" row (id, key, name).
// A new project gets the default permission scheme, as in Jira.
package com.atlassian.jira.project;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.PermissionSchemeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

public class ProjectManager {
    private final List<Project> projects = new CopyOnWriteArrayList<>();

    /**
     * Jira's ProjectManager is an interface with no addProject; this stub method fills the list
     * that the lookups below search.
     */
    public void addProject(Project project) {
        projects.add(project);
        ComponentAccessor.getComponent(DelegatorInterface.class).store(new GenericValue("Project",
                UtilMisc.toMap("id", project.getId(), "key", project.getKey(), "name", project.getName())));
        ComponentAccessor.getComponent(PermissionSchemeManager.class).addSchemeToProject(project, PermissionSchemeManager.DEFAULT_SCHEME_ID);
    }

    public Project getProjectObj(Long id) {
        return projects.stream().filter(project -> project.getId().equals(id)).findFirst().orElse(null);
    }

    public Project getProjectObjByKeyIgnoreCase(String key) {
        return projects.stream().filter(project -> project.getKey().equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    public Project getProjectByCurrentKey(String key) {
        return projects.stream().filter(project -> project.getKey().equals(key)).findFirst().orElse(null);
    }

    public List<Project> getProjectObjects() {
        return new ArrayList<>(projects);
    }
}
