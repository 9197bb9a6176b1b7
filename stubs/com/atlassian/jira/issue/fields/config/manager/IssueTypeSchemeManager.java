// Stand-in for Jira's IssueTypeSchemeManager: the issue type schemes put in, each with its issue types;
// a project uses the scheme associated with it, else a scheme with no projects (the default).
// Each scheme is also a "FieldConfigScheme" row (id, name, description, fieldid "issuetype").
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

public class IssueTypeSchemeManager {
    private final List<FieldConfigScheme> schemes = new CopyOnWriteArrayList<>();
    private final Map<Long, List<IssueType>> issueTypes = new ConcurrentHashMap<>();

    public void addScheme(FieldConfigScheme scheme, Collection<IssueType> schemeIssueTypes) {
        schemes.removeIf(known -> known.getId().equals(scheme.getId()));
        schemes.add(scheme);
        issueTypes.put(scheme.getId(), new ArrayList<>(schemeIssueTypes));
        DelegatorInterface rows = ComponentAccessor.getComponent(DelegatorInterface.class);
        rows.removeByAnd("FieldConfigScheme", UtilMisc.toMap("id", scheme.getId(), "fieldid", "issuetype"));
        rows.create(new GenericValue("FieldConfigScheme", UtilMisc.toMap("id", scheme.getId(), "name", scheme.getName(),
                "description", scheme.getDescription(), "fieldid", "issuetype")));
    }

    public List<FieldConfigScheme> getAllSchemes() {
        return new ArrayList<>(schemes);
    }

    public Collection<FieldConfigScheme> getAllRelatedSchemes(String issueTypeId) {
        return schemes.stream().filter(scheme -> getIssueTypesForScheme(scheme).stream()
                .anyMatch(issueType -> issueType.getId().equals(issueTypeId))).collect(Collectors.toList());
    }

    public FieldConfigScheme getConfigScheme(Project project) {
        FieldConfigScheme global = null;
        for (FieldConfigScheme scheme : schemes) {
            List<Project> projects = scheme.getAssociatedProjectObjects();
            if (project != null && projects.stream().anyMatch(known -> known.getId().equals(project.getId()))) {
                return scheme;
            }
            if (projects.isEmpty() && global == null) {
                global = scheme;
            }
        }
        return global;
    }

    public Collection<IssueType> getIssueTypesForScheme(FieldConfigScheme scheme) {
        List<IssueType> schemeIssueTypes = issueTypes.get(scheme.getId());
        return schemeIssueTypes == null ? new ArrayList<>() : new ArrayList<>(schemeIssueTypes);
    }
}
