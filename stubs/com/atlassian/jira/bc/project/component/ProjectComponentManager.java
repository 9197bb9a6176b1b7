// Stand-in for Jira's ProjectComponentManager: the components of the projects, in memory.
package com.atlassian.jira.bc.project.component;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectComponentManager {
    private final List<ProjectComponent> components = new CopyOnWriteArrayList<>();

    /** Input for the start and tests: a component of a project. */
    public void addProjectComponent(ProjectComponent component) {
        components.add(component);
    }

    /** The project's component with this name, in any letter case. */
    public ProjectComponent findByComponentName(Long projectId, String componentName) {
        return components.stream().filter(component -> component.projectId.equals(projectId) && component.name.equalsIgnoreCase(componentName))
                .findFirst().orElse(null);
    }

    public Collection<ProjectComponent> findAllForProject(Long projectId) {
        return components.stream().filter(component -> component.projectId.equals(projectId)).collect(Collectors.toList());
    }
}
