// Stand-in for Jira's IssueOperations: the issue operations the plugin names.
package com.atlassian.jira.issue.operation;

public final class IssueOperations {
    public static final IssueOperation CREATE_ISSUE_OPERATION = new IssueOperation(0L, "admin.issue.operations.create");

    private IssueOperations() {
    }
}
