// Stand-in for Jira's Priority: a plain priority record.
package com.atlassian.jira.issue.priority;

import com.atlassian.jira.issue.IssueConstant;

/**
 * getCompleteIconUrl returns the URL as given, unlike Jira, which adds the base URL to relative
 * ones.
 */
public class Priority extends IssueConstant {
    private final String iconUrl;

    public Priority(String id, String name, String description, String iconUrl) {
        super(id, name, description);
        this.iconUrl = iconUrl;
    }

    public String getCompleteIconUrl() {
        return iconUrl;
    }
}
