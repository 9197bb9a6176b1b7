// Stand-in for Jira's IssueSecurityLevelManager: the security levels, in memory; a project's default level comes from its scheme.
package com.atlassian.jira.issue.security;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class IssueSecurityLevelManager {
    private final List<IssueSecurityLevel> levels = new CopyOnWriteArrayList<>();

    public void addSecurityLevel(IssueSecurityLevel level) {
        levels.add(level);
    }

    public IssueSecurityLevel getSecurityLevel(Long id) {
        return levels.stream().filter(level -> level.getId().equals(id)).findFirst().orElse(null);
    }

    public List<IssueSecurityLevel> getIssueSecurityLevels(Long schemeId) {
        return levels.stream().filter(level -> level.getSchemeId().equals(schemeId)).collect(Collectors.toList());
    }

    /** The default level of the project's issue security scheme, or null. */
    public Long getDefaultSecurityLevel(Project project) {
        IssueSecuritySchemeManager schemeManager = ComponentAccessor.getComponent(IssueSecuritySchemeManager.class);
        Long schemeId = schemeManager.getSchemeIdFor(project);
        IssueSecurityLevelScheme scheme = schemeId == null ? null : schemeManager.getIssueSecurityLevelScheme(schemeId);
        return scheme == null ? null : scheme.getDefaultSecurityLevelId();
    }
}
