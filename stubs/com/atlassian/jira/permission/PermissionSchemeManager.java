// Stand-in for Jira's PermissionSchemeManager: schemes are "PermissionScheme" rows, grants "SchemePermissions" rows (id, scheme, permissionKey, type, parameter).
// The default scheme (id 0), which each new project gets, is there from the start.
package com.atlassian.jira.permission;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.scheme.AbstractSchemeManager;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

public class PermissionSchemeManager extends AbstractSchemeManager {
    public static final Long DEFAULT_SCHEME_ID = 0L;

    public PermissionSchemeManager() {
        super("PermissionScheme", "SchemePermissions");
        ComponentAccessor.getComponent(DelegatorInterface.class).store(new GenericValue("PermissionScheme", UtilMisc.toMap(
                "id", DEFAULT_SCHEME_ID, "name", "Default Permission Scheme", "description", "The permission scheme of new projects")));
    }
}
