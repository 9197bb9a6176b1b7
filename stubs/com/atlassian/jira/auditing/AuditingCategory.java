// Stand-in for Jira's AuditingCategory.
package com.atlassian.jira.auditing;

public enum AuditingCategory {
    SYSTEM
}
