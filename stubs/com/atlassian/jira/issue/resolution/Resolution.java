// Stand-in for Jira's Resolution: a plain resolution record (no translations: the translated name is the name).
package com.atlassian.jira.issue.resolution;

public class Resolution {
    private final String id;
    private final String name;
    private final String description;

    public Resolution(String id, String name, String description) {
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

    public String getNameTranslation(String locale) {
        return name;
    }

    public String getDescTranslation(String locale) {
        return description;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Resolution && id.equals(((Resolution) other).id);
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
