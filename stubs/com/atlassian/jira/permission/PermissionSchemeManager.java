// Stand-in for Jira's PermissionSchemeManager: schemes are "PermissionScheme" rows, grants "SchemePermissions" rows (id, scheme, permissionKey, type, parameter).
package com.atlassian.jira.permission;

import com.atlassian.jira.scheme.AbstractSchemeManager;

public class PermissionSchemeManager extends AbstractSchemeManager {
    public PermissionSchemeManager() {
        super("PermissionScheme", "SchemePermissions");
    }
}
