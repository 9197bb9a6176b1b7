// Stand-in for Jira's Status: a plain status record with its category.
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.status.category.StatusCategory;

public class Status extends IssueConstant {
    private final StatusCategory statusCategory;

    public Status(String id, String name, String description, StatusCategory statusCategory) {
        super(id, name, description);
        this.statusCategory = statusCategory;
    }

    public StatusCategory getStatusCategory() {
        return statusCategory;
    }
}
