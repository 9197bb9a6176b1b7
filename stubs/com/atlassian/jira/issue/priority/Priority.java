// Stand-in for Jira's Priority: a plain priority record (no translations: the translated name is the name).
package com.atlassian.jira.issue.priority;

public class Priority {
    private final String id;
    private final String name;
    private final String description;
    private final String iconUrl;

    public Priority(String id, String name, String description, String iconUrl) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.iconUrl = iconUrl;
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

    public String getCompleteIconUrl() {
        return iconUrl;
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
        return other instanceof Priority && id.equals(((Priority) other).id);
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
