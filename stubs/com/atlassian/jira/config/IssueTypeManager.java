// Stand-in for Jira's IssueTypeManager: the issue types, in memory, in the order they were put in.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IssueTypeManager {
    private final List<IssueType> issueTypes = new CopyOnWriteArrayList<>();

    public void addIssueType(IssueType issueType) {
        issueTypes.add(issueType);
    }

    public IssueType getIssueType(String id) {
        return issueTypes.stream().filter(issueType -> issueType.getId().equals(id)).findFirst().orElse(null);
    }

    public Collection<IssueType> getIssueTypes() {
        return new ArrayList<>(issueTypes);
    }
}
