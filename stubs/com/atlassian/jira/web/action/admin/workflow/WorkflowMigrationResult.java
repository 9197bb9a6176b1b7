// Stand-in for Jira's WorkflowMigrationResult: the outcome of a finished workflow scheme migration.
package com.atlassian.jira.web.action.admin.workflow;

public class WorkflowMigrationResult {
}
