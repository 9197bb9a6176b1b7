// Stand-in for Jira's StatusCategory: a plain status category record, e.g. ("indeterminate", "In Progress", "yellow").
package com.atlassian.jira.issue.status.category;

public class StatusCategory {
    private final String key;
    private final String name;
    private final String colorName;

    public StatusCategory(String key, String name, String colorName) {
        this.key = key;
        this.name = name;
        this.colorName = colorName;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /**
     * Gives the plain name untranslated, unlike Jira, which translates it for the user.
     */
    public String getTranslatedName() {
        return name;
    }

    public String getColorName() {
        return colorName;
    }

    @Override
    public String toString() {
        return key;
    }
}
