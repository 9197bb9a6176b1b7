// Stand-in for Jira's IssueType: a plain issue type record.
package com.atlassian.jira.issue.issuetype;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.issue.IssueConstant;

public class IssueType extends IssueConstant {
    private final String iconUrl;
    private final boolean subTask;
    private Avatar avatar;

    public IssueType(String id, String name, String description, String iconUrl, boolean subTask) {
        super(id, name, description);
        this.iconUrl = iconUrl;
        this.subTask = subTask;
    }

    /** Input for the start and tests: the issue type's avatar (none by default). */
    public void setAvatar(Avatar avatar) {
        this.avatar = avatar;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getIconUrlHtml() {
        return iconUrl;
    }

    public boolean isSubTask() {
        return subTask;
    }

    public Avatar getAvatar() {
        return avatar;
    }
}
