// Stand-in for Jira's ProjectPermission: a project permission, its category and the i18n keys of its name and description.
package com.atlassian.jira.permission;

public class ProjectPermission {
    private final String key;
    private final ProjectPermissionCategory category;
    private final String nameI18nKey;
    private final String descriptionI18nKey;

    public ProjectPermission(String key, ProjectPermissionCategory category, String nameI18nKey, String descriptionI18nKey) {
        this.key = key;
        this.category = category;
        this.nameI18nKey = nameI18nKey;
        this.descriptionI18nKey = descriptionI18nKey;
    }

    public String getKey() {
        return key;
    }

    public ProjectPermissionCategory getCategory() {
        return category;
    }

    public String getNameI18nKey() {
        return nameI18nKey;
    }

    public String getDescriptionI18nKey() {
        return descriptionI18nKey;
    }
}
