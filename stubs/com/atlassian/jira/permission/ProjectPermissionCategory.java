// Stand-in for Jira's ProjectPermissionCategory: the groups project permissions are listed in.
package com.atlassian.jira.permission;

public enum ProjectPermissionCategory {
    PROJECTS, ISSUES, VOTERS_AND_WATCHERS
}
