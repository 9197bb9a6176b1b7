// Stand-in for Jira's IssueOperation: an issue operation (0 create, 1 edit, 2 view) with the i18n key of its name.
package com.atlassian.jira.issue.operation;

public class IssueOperation extends ScreenableIssueOperation {
    private final String nameKey;

    public IssueOperation(Long id, String nameKey) {
        super(id);
        this.nameKey = nameKey;
    }

    public String getNameKey() {
        return nameKey;
    }
}
