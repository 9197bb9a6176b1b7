// Stand-in for Jira's FieldScreenSchemeItem: in a screen scheme, the screen of one issue operation
// (operation null = the default entry).
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.operation.IssueOperation;

public class FieldScreenSchemeItem {
    private final IssueOperation issueOperation;
    private final FieldScreen fieldScreen;

    public FieldScreenSchemeItem(IssueOperation issueOperation, FieldScreen fieldScreen) {
        this.issueOperation = issueOperation;
        this.fieldScreen = fieldScreen;
    }

    public IssueOperation getIssueOperation() {
        return issueOperation;
    }

    /** The i18n key of the operation's name. */
    public String getIssueOperationName() {
        return issueOperation == null ? "admin.common.words.default" : issueOperation.getNameKey();
    }

    public FieldScreen getFieldScreen() {
        return fieldScreen;
    }

    public Long getFieldScreenId() {
        return fieldScreen == null ? null : fieldScreen.getId();
    }
}
