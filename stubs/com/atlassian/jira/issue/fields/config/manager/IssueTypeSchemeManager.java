// Stand-in for Jira's IssueTypeSchemeManager: the issue type schemes put in, each with its issue types;
// a project uses the scheme associated with it, else a scheme with no projects (the default).
// Each scheme is also a "FieldConfigScheme" row (id, name, description, fieldid "issuetype").
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class IssueTypeSchemeManager {
    private final FieldSchemes schemes = new FieldSchemes("issuetype");
    private final Map<Long, List<IssueType>> issueTypes = new ConcurrentHashMap<>();

    public void addScheme(FieldConfigScheme scheme, Collection<IssueType> schemeIssueTypes) {
        schemes.add(scheme);
        issueTypes.put(scheme.getId(), new ArrayList<>(schemeIssueTypes));
    }

    public List<FieldConfigScheme> getAllSchemes() {
        return schemes.all();
    }

    public Collection<FieldConfigScheme> getAllRelatedSchemes(String issueTypeId) {
        return schemes.all().stream().filter(scheme -> getIssueTypesForScheme(scheme).stream()
                .anyMatch(issueType -> issueType.getId().equals(issueTypeId))).collect(Collectors.toList());
    }

    public FieldConfigScheme getConfigScheme(Project project) {
        return schemes.forProject(project);
    }

    public Collection<IssueType> getIssueTypesForScheme(FieldConfigScheme scheme) {
        List<IssueType> schemeIssueTypes = issueTypes.get(scheme.getId());
        return schemeIssueTypes == null ? new ArrayList<>() : new ArrayList<>(schemeIssueTypes);
    }
}
