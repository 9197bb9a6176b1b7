// Stand-in for Jira's GlobalPermissionKey.
package com.atlassian.jira.permission;

public enum GlobalPermissionKey {
    ADMINISTER, SYSTEM_ADMIN
}
