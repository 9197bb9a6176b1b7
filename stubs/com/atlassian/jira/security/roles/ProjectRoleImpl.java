// Stand-in for Jira's ProjectRoleImpl: a project role made by name and description (without an id until it is stored).
package com.atlassian.jira.security.roles;

public class ProjectRoleImpl extends ProjectRole {
    public ProjectRoleImpl(String name, String description) {
        super(null, name, description);
    }
}
