// Stand-in for Jira's IssueTypeScreenSchemeManager: the issue type screen schemes put in; a project uses the
// scheme associated with it, else the default scheme. Each scheme is also an "IssueTypeScreenScheme" row (id, name,
// description).
package com.atlassian.jira.issue.fields.screen.issuetype;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

/**
 * Keeps schemes in memory, a new one replacing any of the same id, and stores or deletes only the
 * id, name and description row; unlike Jira, its entries and project links are never stored.
 */
public class IssueTypeScreenSchemeManager {
    private final List<IssueTypeScreenScheme> schemes = new CopyOnWriteArrayList<>();

    public void addIssueTypeScreenScheme(IssueTypeScreenScheme scheme) {
        schemes.removeIf(known -> known.getId().equals(scheme.getId()));
        schemes.add(scheme);
        ComponentAccessor.getComponent(DelegatorInterface.class).store(new GenericValue("IssueTypeScreenScheme",
                UtilMisc.toMap("id", scheme.getId(), "name", scheme.getName(), "description", scheme.getDescription())));
    }

    public void removeIssueTypeScreenScheme(IssueTypeScreenScheme scheme) {
        schemes.removeIf(known -> known.getId().equals(scheme.getId()));
        ComponentAccessor.getComponent(DelegatorInterface.class).removeByAnd("IssueTypeScreenScheme", UtilMisc.toMap("id", scheme.getId()));
    }

    public IssueTypeScreenScheme getIssueTypeScreenScheme(Long id) {
        return schemes.stream().filter(scheme -> scheme.getId().equals(id)).findFirst().orElse(null);
    }

    public IssueTypeScreenScheme getIssueTypeScreenScheme(Project project) {
        IssueTypeScreenScheme defaultScheme = null;
        for (IssueTypeScreenScheme scheme : schemes) {
            if (project != null && scheme.getProjects().stream().anyMatch(known -> known.getId().equals(project.getId()))) {
                return scheme;
            }
            if (scheme.isDefault() && defaultScheme == null) {
                defaultScheme = scheme;
            }
        }
        return defaultScheme;
    }

    public Collection<IssueTypeScreenScheme> getIssueTypeScreenSchemes() {
        return new ArrayList<>(schemes);
    }

    /** The screen scheme of the issue's type (or the default entry) in its project's issue type screen scheme. */
    public FieldScreenScheme getFieldScreenScheme(Issue issue) {
        IssueTypeScreenScheme scheme = getIssueTypeScreenScheme(issue.getProjectObject());
        if (scheme == null) {
            return null;
        }
        IssueTypeScreenSchemeEntity entity = scheme.getEntity(issue.getIssueTypeId());
        if (entity == null) {
            entity = scheme.getEntity(null);
        }
        return entity == null ? null : entity.getFieldScreenScheme();
    }
}
