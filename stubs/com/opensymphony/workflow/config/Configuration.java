// Stand-in for the workflow engine's Configuration: where workflows are kept; here Jira's WorkflowManager.
package com.opensymphony.workflow.config;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.WorkflowException;

public class Configuration {
    /** Deletes the named workflow from the WorkflowManager; false when there is none. */
    public boolean removeWorkflow(String name) throws WorkflowException {
        WorkflowManager workflowManager = ComponentAccessor.getComponent(WorkflowManager.class);
        JiraWorkflow workflow = workflowManager.getWorkflow(name);
        if (workflow == null) {
            return false;
        }
        workflowManager.deleteWorkflow(workflow);
        return true;
    }
}
