// Stand-in for Jira's AuditingCategory.
package com.atlassian.jira.auditing;

public enum AuditingCategory {
    SYSTEM, GENERAL_CONFIGURATION, USER_MANAGEMENT
}
