// Stand-in for Jira's ScreenableIssueOperation: an issue operation that a screen scheme maps to a screen, by id.
package com.atlassian.jira.issue.operation;

public class ScreenableIssueOperation {
    private final Long id;

    public ScreenableIssueOperation(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ScreenableIssueOperation && ((ScreenableIssueOperation) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
