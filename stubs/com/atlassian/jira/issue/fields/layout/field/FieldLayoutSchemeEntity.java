// Stand-in for Jira's FieldLayoutSchemeEntity: in a field configuration scheme, the field configuration of
// one issue type (issue type id null = the default entry; field layout id null = the default configuration).
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.issuetype.IssueType;

public class FieldLayoutSchemeEntity {
    private final String issueTypeId;
    private final Long fieldLayoutId;

    public FieldLayoutSchemeEntity(String issueTypeId, Long fieldLayoutId) {
        this.issueTypeId = issueTypeId;
        this.fieldLayoutId = fieldLayoutId;
    }

    public String getIssueTypeId() {
        return issueTypeId;
    }

    public IssueType getIssueType() {
        return issueTypeId == null ? null : ComponentAccessor.getComponent(IssueTypeManager.class).getIssueType(issueTypeId);
    }

    public Long getFieldLayoutId() {
        return fieldLayoutId;
    }
}
