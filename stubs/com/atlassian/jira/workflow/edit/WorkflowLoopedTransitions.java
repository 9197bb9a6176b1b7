// Stand-in for Jira's WorkflowLoopedTransitions: adds a looped transition (from any status back to itself).
package com.atlassian.jira.workflow.edit;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

/**
 * The error messages are fixed English text, unlike Jira, which translates them.
 */
public class WorkflowLoopedTransitions {
    public ServiceOutcome<TransitionData> createLoopedTransition(String name, String description, Long fieldScreenId,
                                                                 String workflowName) {
        JiraWorkflow workflow = TransitionEdits.editableWorkflow(workflowName);
        if (workflow == null) {
            return TransitionEdits.error("Workflow '" + workflowName + "' does not exist.");
        }
        if (name == null || name.trim().isEmpty()) {
            return TransitionEdits.error("The transition needs a name.");
        }
        WorkflowDescriptor descriptor = workflow.getDescriptor();
        ActionDescriptor action = TransitionEdits.newTransition(descriptor, descriptor, name, description, fieldScreenId, -1);
        descriptor.getGlobalActions().add(action);
        TransitionEdits.save(workflow);
        return TransitionEdits.ok(new TransitionData(action.getId()));
    }
}
