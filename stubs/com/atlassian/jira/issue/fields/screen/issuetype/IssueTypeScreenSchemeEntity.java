// Stand-in for Jira's IssueTypeScreenSchemeEntity: in an issue type screen scheme, the screen scheme of one
// issue type (issue type id null = the default entry).
package com.atlassian.jira.issue.fields.screen.issuetype;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.issuetype.IssueType;

public class IssueTypeScreenSchemeEntity {
    private final String issueTypeId;
    private final FieldScreenScheme fieldScreenScheme;

    public IssueTypeScreenSchemeEntity(String issueTypeId, FieldScreenScheme fieldScreenScheme) {
        this.issueTypeId = issueTypeId;
        this.fieldScreenScheme = fieldScreenScheme;
    }

    public String getIssueTypeId() {
        return issueTypeId;
    }

    public IssueType getIssueType() {
        return issueTypeId == null ? null : ComponentAccessor.getComponent(IssueTypeManager.class).getIssueType(issueTypeId);
    }

    public FieldScreenScheme getFieldScreenScheme() {
        return fieldScreenScheme;
    }

    public Long getFieldScreenSchemeId() {
        return fieldScreenScheme == null ? null : fieldScreenScheme.getId();
    }
}
