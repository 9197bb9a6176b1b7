// Stand-in for Jira's WorkflowGlobalTransitions: adds a global transition (from any status) to a workflow.
package com.atlassian.jira.workflow.edit;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

/**
 * The error messages here are fixed English text, where Jira's service gives translated messages
 * from its message bundles.
 */
public class WorkflowGlobalTransitions {
    /** The transition leads to the step of the status; the outcome holds the changed workflow. */
    public ServiceOutcome<Workflow> createGlobalTransition(String targetStatusId, String workflowName, String name,
                                                           String description, Long fieldScreenId) {
        JiraWorkflow workflow = TransitionEdits.editableWorkflow(workflowName);
        if (workflow == null) {
            return TransitionEdits.error("Workflow '" + workflowName + "' does not exist.");
        }
        if (name == null || name.trim().isEmpty()) {
            return TransitionEdits.error("The transition needs a name.");
        }
        WorkflowDescriptor descriptor = workflow.getDescriptor();
        StepDescriptor target = null;
        for (StepDescriptor step : descriptor.getSteps()) {
            if (targetStatusId != null && targetStatusId.equals(step.getMetaAttributes().get("jira.status.id"))) {
                target = step;
            }
        }
        if (target == null) {
            return TransitionEdits.error("Workflow '" + workflowName + "' has no step of status " + targetStatusId + ".");
        }
        ActionDescriptor action = TransitionEdits.newTransition(descriptor, descriptor, name, description, fieldScreenId, target.getId());
        descriptor.getGlobalActions().add(action);
        TransitionEdits.save(workflow);
        return TransitionEdits.ok(new Workflow(workflow.getName(), workflow.getAllActions()));
    }
}
