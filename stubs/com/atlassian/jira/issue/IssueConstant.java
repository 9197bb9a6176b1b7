// Stand-in for Jira's IssueConstant: the id, name and description that issue types, priorities, resolutions and statuses share (no translations: the translated name is the name).
package com.atlassian.jira.issue;

public abstract class IssueConstant {
    private final String id;
    private final String name;
    private final String description;

    protected IssueConstant(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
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
        return other != null && other.getClass() == getClass() && id.equals(((IssueConstant) other).id);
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
