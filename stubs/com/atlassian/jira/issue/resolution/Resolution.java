// Stand-in for Jira's Resolution: a plain resolution record.
package com.atlassian.jira.issue.resolution;

import com.atlassian.jira.issue.IssueConstant;

public class Resolution extends IssueConstant {
    public Resolution(String id, String name, String description) {
        super(id, name, description);
    }
}
