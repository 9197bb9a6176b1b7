// Stand-in for Jira's ConfigurableJiraWorkflow: a live workflow made from a descriptor, e.g. one just read from XML.
package com.atlassian.jira.workflow;

import com.opensymphony.workflow.loader.WorkflowDescriptor;

public class ConfigurableJiraWorkflow extends JiraWorkflow {
    public ConfigurableJiraWorkflow(String name, WorkflowDescriptor descriptor, WorkflowManager workflowManager) {
        super(name, descriptor, false);
    }
}
