// Stand-in for Jira's GlobalPermissionType: a global permission with its key and the i18n key of its name.
package com.atlassian.jira.permission;

import java.util.Locale;

public class GlobalPermissionType {
    private final GlobalPermissionKey key;

    public GlobalPermissionType(GlobalPermissionKey key) {
        this.key = key;
    }

    public String getKey() {
        return key.name();
    }

    public String getNameI18nKey() {
        return "admin.global.permissions." + key.name().toLowerCase(Locale.ROOT);
    }
}
