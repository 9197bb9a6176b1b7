// The stand-in's shared part of the workflow editor services: which workflow an edit goes to (the draft of an
// active workflow, made when missing), the new transition, the save and the outcome.
package com.atlassian.jira.workflow.edit;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.loader.WorkflowLoader;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

final class TransitionEdits {
    private TransitionEdits() {
    }

    /** The workflow an edit changes: the live one, or its draft when it is active; null when there is none. */
    static JiraWorkflow editableWorkflow(String workflowName) {
        WorkflowManager workflowManager = ComponentAccessor.getComponent(WorkflowManager.class);
        JiraWorkflow workflow = workflowManager.getWorkflow(workflowName);
        if (workflow == null || !workflow.isActive()) {
            return workflow;
        }
        JiraWorkflow draft = workflowManager.getDraftWorkflow(workflowName);
        return draft != null ? draft : workflowManager.createDraftWorkflow(user(), workflowName);
    }

    /** A new transition with the next free id, leading to the step (-1: back to the step it leaves). */
    static ActionDescriptor newTransition(WorkflowDescriptor workflow, AbstractDescriptor parent, String name, String description,
                                          Long fieldScreenId, int targetStepId) {
        int id = 0;
        for (ActionDescriptor action : new JiraWorkflow("", workflow, false).getAllActions()) {
            id = Math.max(id, action.getId());
        }
        id++;
        String xml = "<workflow><global-actions><action id=\"" + id + "\"><results>"
                + "<unconditional-result old-status=\"null\" status=\"null\" step=\"" + targetStepId + "\"/>"
                + "</results></action></global-actions></workflow>";
        ActionDescriptor action;
        try {
            action = WorkflowLoader.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), false).getGlobalActions().get(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        action.setParent(parent);
        action.setName(name);
        action.getMetaAttributes().put("jira.description", description == null ? "" : description);
        action.getMetaAttributes().put("jira.fieldscreen.id", fieldScreenId == null || fieldScreenId == 0 ? "" : fieldScreenId.toString());
        return action;
    }

    static void save(JiraWorkflow workflow) {
        ComponentAccessor.getComponent(WorkflowManager.class).updateWorkflow(user(), workflow);
    }

    static <T> ServiceOutcome<T> ok(T value) {
        return new ServiceOutcome<>(value, new SimpleErrorCollection());
    }

    static <T> ServiceOutcome<T> error(String message) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        errors.addErrorMessage(message);
        return new ServiceOutcome<>(null, errors);
    }

    private static ApplicationUser user() {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }
}
