// Stand-in for Jira's IssueType: a plain issue type record (no translations: the translated name is the name).
package com.atlassian.jira.issue.issuetype;

import com.atlassian.jira.avatar.Avatar;

public class IssueType {
    private final String id;
    private final String name;
    private final String description;
    private final String iconUrl;
    private final boolean subTask;
    private Avatar avatar;

    public IssueType(String id, String name, String description, String iconUrl, boolean subTask) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.iconUrl = iconUrl;
        this.subTask = subTask;
    }

    /** Input for the start and tests: the issue type's avatar (none by default). */
    public void setAvatar(Avatar avatar) {
        this.avatar = avatar;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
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

    public String getNameTranslation() {
        return name;
    }

    public String getNameTranslation(String locale) {
        return name;
    }

    public String getDescTranslation(String locale) {
        return description;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IssueType && id.equals(((IssueType) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
