// Stand-in for Jira's WorkflowTransitions: adds a transition from one step of a workflow to another.
package com.atlassian.jira.workflow.edit;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

/**
 * The error messages here are fixed English text, where Jira gives translated messages.
 */
public class WorkflowTransitions {
    public ServiceOutcome<TransitionData> addTransitionToWorkflow(String name, String description, Long fieldScreenId,
                                                                  int sourceStepId, int targetStepId, String workflowName) {
        JiraWorkflow workflow = TransitionEdits.editableWorkflow(workflowName);
        if (workflow == null) {
            return TransitionEdits.error("Workflow '" + workflowName + "' does not exist.");
        }
        if (name == null || name.trim().isEmpty()) {
            return TransitionEdits.error("The transition needs a name.");
        }
        WorkflowDescriptor descriptor = workflow.getDescriptor();
        StepDescriptor source = descriptor.getStep(sourceStepId);
        if (source == null || descriptor.getStep(targetStepId) == null) {
            return TransitionEdits.error("Workflow '" + workflowName + "' has no step " + (source == null ? sourceStepId : targetStepId) + ".");
        }
        ActionDescriptor action = TransitionEdits.newTransition(descriptor, source, name, description, fieldScreenId, targetStepId);
        source.getActions().add(action);
        TransitionEdits.save(workflow);
        return TransitionEdits.ok(new TransitionData(action.getId()));
    }
}
