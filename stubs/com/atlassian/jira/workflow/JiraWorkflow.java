// Stand-in for Jira's JiraWorkflow: a named workflow (live or draft) around its WorkflowDescriptor. Description,
// author and date are the descriptor's meta attributes; a step's status is its "jira.status.id" meta attribute.
package com.atlassian.jira.workflow;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * This is a concrete class that holds the name, descriptor and draft flag itself, whereas in Jira
 * JiraWorkflow is an interface that workflow classes such as ConfigurableJiraWorkflow implement.
 */
public class JiraWorkflow {
    /** The name of Jira's system workflow, which the default workflow scheme uses. */
    public static final String DEFAULT_WORKFLOW_NAME = "jira";
    static final String DESCRIPTION = "jira.description";
    static final String UPDATE_AUTHOR_KEY = "jira.update.author.key";
    static final String UPDATED_DATE = "jira.updated.date";
    static final String STATUS_ID = "jira.status.id";

    private final String name;
    private final WorkflowDescriptor descriptor;
    private final boolean draftWorkflow;

    public JiraWorkflow(String name, WorkflowDescriptor descriptor, boolean draftWorkflow) {
        this.name = name;
        this.descriptor = descriptor;
        this.draftWorkflow = draftWorkflow;
    }

    public String getName() {
        return name;
    }

    public WorkflowDescriptor getDescriptor() {
        return descriptor;
    }

    public String getDescription() {
        return descriptor.getMetaAttributes().get(DESCRIPTION);
    }

    public boolean isDraftWorkflow() {
        return draftWorkflow;
    }

    public String getMode() {
        return draftWorkflow ? "draft" : "live";
    }

    public boolean isSystemWorkflow() {
        return DEFAULT_WORKFLOW_NAME.equals(name);
    }

    /** Active: a workflow scheme of some project uses it (a draft: its live workflow). */
    public boolean isActive() {
        return ComponentAccessor.getComponent(WorkflowSchemeManager.class).isActive(name);
    }

    public ApplicationUser getUpdateAuthor() {
        String key = descriptor.getMetaAttributes().get(UPDATE_AUTHOR_KEY);
        return key == null ? null : ComponentAccessor.getComponent(UserManager.class).getUserByKey(key);
    }

    public String getUpdateAuthorName() {
        ApplicationUser author = getUpdateAuthor();
        return author != null ? author.getUsername() : descriptor.getMetaAttributes().get(UPDATE_AUTHOR_KEY);
    }

    public Date getUpdatedDate() {
        String millis = descriptor.getMetaAttributes().get(UPDATED_DATE);
        try {
            return millis == null ? null : new Date(Long.parseLong(millis.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Initial, global and common actions, then the other actions of the steps; each once. */
    public Collection<ActionDescriptor> getAllActions() {
        Set<ActionDescriptor> actions = new LinkedHashSet<>(descriptor.getInitialActions());
        actions.addAll(descriptor.getGlobalActions());
        actions.addAll(descriptor.getCommonActions().values());
        for (StepDescriptor step : descriptor.getSteps()) {
            actions.addAll(step.getActions());
        }
        return new ArrayList<>(actions);
    }

    public boolean isInitialAction(ActionDescriptor action) {
        return hasId(descriptor.getInitialActions(), action);
    }

    public boolean isGlobalAction(ActionDescriptor action) {
        return hasId(descriptor.getGlobalActions(), action);
    }

    public boolean isCommonAction(ActionDescriptor action) {
        return action.isCommon() || descriptor.getCommonActions().containsKey(action.getId());
    }

    public boolean isOrdinaryAction(ActionDescriptor action) {
        return !isInitialAction(action) && !isGlobalAction(action) && !isCommonAction(action);
    }

    /** The steps the action leaves from: every step for a global action, none for an initial one. */
    public Collection<StepDescriptor> getStepsForTransition(ActionDescriptor action) {
        List<StepDescriptor> steps = new ArrayList<>();
        if (isInitialAction(action)) {
            return steps;
        }
        for (StepDescriptor step : descriptor.getSteps()) {
            if (isGlobalAction(action) || hasId(step.getActions(), action)) {
                steps.add(step);
            }
        }
        return steps;
    }

    public Status getLinkedStatus(StepDescriptor step) {
        String statusId = step.getMetaAttributes().get(STATUS_ID);
        return statusId == null ? null : ComponentAccessor.getComponent(StatusManager.class).getStatus(statusId);
    }

    public List<String> getLinkedStatusIds() {
        List<String> ids = new ArrayList<>();
        for (StepDescriptor step : descriptor.getSteps()) {
            String statusId = step.getMetaAttributes().get(STATUS_ID);
            if (statusId != null) {
                ids.add(statusId);
            }
        }
        return ids;
    }

    public List<Status> getLinkedStatusObjects() {
        List<Status> statuses = new ArrayList<>();
        for (StepDescriptor step : descriptor.getSteps()) {
            Status status = getLinkedStatus(step);
            if (status != null) {
                statuses.add(status);
            }
        }
        return statuses;
    }

    public StepDescriptor getLinkedStep(Status status) {
        if (status == null) {
            return null;
        }
        for (StepDescriptor step : descriptor.getSteps()) {
            if (status.getId().equals(step.getMetaAttributes().get(STATUS_ID))) {
                return step;
            }
        }
        return null;
    }

    /** Actions are the same when their ids are: ids are unique within a workflow. */
    private static boolean hasId(List<ActionDescriptor> actions, ActionDescriptor action) {
        for (ActionDescriptor candidate : actions) {
            if (candidate.getId() == action.getId()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return name + (draftWorkflow ? " (draft)" : "");
    }
}
