// Stand-in for Jira's WorkflowPluginValidatorFactory: marks the factory of a workflow-validator module.
package com.atlassian.jira.plugin.workflow;

public interface WorkflowPluginValidatorFactory extends WorkflowPluginFactory {
}
