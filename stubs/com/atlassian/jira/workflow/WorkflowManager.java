// Stand-in for Jira's WorkflowManager: the workflows and their drafts, in memory by name, kept as descriptor XML
// (as Jira keeps them in its database, whose rows of Workflow and DraftWorkflow follow each change). Like Jira's
// cache, a live workflow is one shared object until the next change is stored; a draft is a fresh copy each read.
// Jira's read-only system workflow "jira" is there from the start.
package com.atlassian.jira.workflow;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.loader.WorkflowLoader;
import com.opensymphony.workflow.spi.WorkflowStore;
import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WorkflowManager {
    private final Map<String, String> workflows = new LinkedHashMap<>();
    private final Map<String, String> drafts = new LinkedHashMap<>();
    private final Map<String, Long> rowIds = new LinkedHashMap<>();
    private final Map<String, JiraWorkflow> liveObjects = new LinkedHashMap<>();

    /** Open, In Progress, Resolved, Reopened and Closed (statuses 1, 3, 5, 4, 6), with the transitions between them. */
    private static final String SYSTEM_WORKFLOW = "<workflow><meta name=\"" + JiraWorkflow.DESCRIPTION + "\">The system workflow of Jira (read-only)</meta>"
            + "<initial-actions>" + action(1, "Create", 1) + "</initial-actions><common-actions>" + action(2, "Close Issue", 5)
            + action(3, "Reopen Issue", 4) + action(4, "Start Progress", 2) + action(5, "Resolve Issue", 3) + "</common-actions><steps>"
            + step(1, "Open", 1, "<common-action id=\"4\"/><common-action id=\"5\"/><common-action id=\"2\"/>")
            + step(2, "In Progress", 3, "<common-action id=\"5\"/><common-action id=\"2\"/>" + action(301, "Stop Progress", 1))
            + step(3, "Resolved", 5, "<common-action id=\"2\"/><common-action id=\"3\"/>")
            + step(4, "Reopened", 4, "<common-action id=\"4\"/><common-action id=\"5\"/><common-action id=\"2\"/>")
            + step(5, "Closed", 6, "<common-action id=\"3\"/>") + "</steps></workflow>";

    public WorkflowManager() {
        workflows.put(JiraWorkflow.DEFAULT_WORKFLOW_NAME, SYSTEM_WORKFLOW);
        storeRows();
    }

    private static String action(int id, String name, int step) {
        return "<action id=\"" + id + "\" name=\"" + name + "\"><results><unconditional-result old-status=\"null\" status=\"null\" step=\""
                + step + "\"/></results></action>";
    }

    private static String step(int id, String name, int statusId, String actions) {
        return "<step id=\"" + id + "\" name=\"" + name + "\"><meta name=\"" + JiraWorkflow.STATUS_ID + "\">" + statusId + "</meta><actions>"
                + actions + "</actions></step>";
    }

    /** Puts a new live workflow in; its author and date are set. */
    public synchronized JiraWorkflow createWorkflow(ApplicationUser author, JiraWorkflow workflow) {
        if (workflows.containsKey(workflow.getName())) {
            throw new IllegalArgumentException("A workflow named '" + workflow.getName() + "' already exists");
        }
        stamp(author, workflow.getDescriptor());
        workflows.put(workflow.getName(), workflow.getDescriptor().asXML());
        storeRows();
        return getWorkflow(workflow.getName());
    }

    /** Makes the draft of a live workflow as a copy of it; an existing draft is returned as it is. */
    public synchronized JiraWorkflow createDraftWorkflow(ApplicationUser author, String parentWorkflowName) {
        String xml = workflows.get(parentWorkflowName);
        if (xml == null) {
            throw new IllegalArgumentException("No workflow named '" + parentWorkflowName + "'");
        }
        drafts.putIfAbsent(parentWorkflowName, xml);
        storeRows();
        return getDraftWorkflow(parentWorkflowName);
    }

    public synchronized JiraWorkflow getWorkflow(String name) {
        String xml = name == null ? null : workflows.get(name);
        return xml == null ? null : liveObjects.computeIfAbsent(name, key -> new ConfigurableJiraWorkflow(key, load(xml), this));
    }

    /** The workflow of the issue's project and issue type, through the project's workflow scheme. */
    public JiraWorkflow getWorkflow(Issue issue) {
        return issue.getProjectObject() == null ? null : getWorkflow(issue.getProjectObject().getId(), issue.getIssueTypeId());
    }

    public JiraWorkflow getWorkflow(Long projectId, String issueTypeId) {
        Project project = ComponentAccessor.getComponent(ProjectManager.class).getProjectObj(projectId);
        if (project == null) {
            return null;
        }
        return getWorkflow(ComponentAccessor.getComponent(WorkflowSchemeManager.class).getWorkflowName(project, issueTypeId));
    }

    public synchronized JiraWorkflow getDraftWorkflow(String parentWorkflowName) {
        String xml = parentWorkflowName == null ? null : drafts.get(parentWorkflowName);
        return xml == null ? null : new JiraWorkflow(parentWorkflowName, load(xml), true);
    }

    public synchronized boolean deleteDraftWorkflow(String parentWorkflowName) {
        boolean deleted = drafts.remove(parentWorkflowName) != null;
        storeRows();
        return deleted;
    }

    public synchronized Collection<JiraWorkflow> getWorkflows() {
        List<JiraWorkflow> result = new ArrayList<>();
        for (String name : workflows.keySet()) {
            result.add(getWorkflow(name));
        }
        return result;
    }

    /** Each live workflow followed by its draft, if it has one. */
    public synchronized List<JiraWorkflow> getWorkflowsIncludingDrafts() {
        List<JiraWorkflow> result = new ArrayList<>();
        for (String name : workflows.keySet()) {
            result.add(getWorkflow(name));
            if (drafts.containsKey(name)) {
                result.add(getDraftWorkflow(name));
            }
        }
        return result;
    }

    /** A new live workflow with a copy of the descriptor of the given one. */
    public synchronized JiraWorkflow copyWorkflow(ApplicationUser user, String clonedWorkflowName, String clonedWorkflowDescription,
                                                  JiraWorkflow workflowToClone) {
        checkName(clonedWorkflowName);
        WorkflowDescriptor copy = load(workflowToClone.getDescriptor().asXML());
        setDescription(copy, clonedWorkflowDescription);
        return createWorkflow(user, new ConfigurableJiraWorkflow(clonedWorkflowName, copy, this));
    }

    /** Stores the workflow's descriptor (a draft's as the draft), with the user as its last author. */
    public synchronized void updateWorkflow(ApplicationUser user, JiraWorkflow workflow) {
        stamp(user, workflow.getDescriptor());
        saveWorkflowWithoutAudit(workflow);
    }

    /** Stores the workflow's descriptor as it is (a draft's as the draft); a new name adds a workflow. */
    public synchronized void saveWorkflowWithoutAudit(JiraWorkflow workflow) {
        if (workflow.isDraftWorkflow()) {
            drafts.put(workflow.getName(), workflow.getDescriptor().asXML());
        } else {
            workflows.put(workflow.getName(), workflow.getDescriptor().asXML());
        }
        storeRows();
    }

    /** Deletes a draft; or a live workflow with its draft. */
    public synchronized void deleteWorkflow(JiraWorkflow workflow) {
        if (!workflow.isDraftWorkflow()) {
            workflows.remove(workflow.getName());
        }
        drafts.remove(workflow.getName());
        storeRows();
    }

    /** Renames a workflow (with its draft and in the workflow schemes) and sets its description. */
    public synchronized void updateWorkflowNameAndDescription(ApplicationUser user, JiraWorkflow currentWorkflow, String newName,
                                                              String newDescription) {
        String oldName = currentWorkflow.getName();
        String xml = workflows.get(oldName);
        if (xml == null) {
            throw new IllegalArgumentException("No workflow named '" + oldName + "'");
        }
        if (!oldName.equals(newName)) {
            checkName(newName);
        }
        WorkflowDescriptor descriptor = load(xml);
        setDescription(descriptor, newDescription);
        stamp(user, descriptor);
        workflows.remove(oldName);
        workflows.put(newName, descriptor.asXML());
        String draft = drafts.remove(oldName);
        if (draft != null) {
            drafts.put(newName, draft);
        }
        storeRows();
        ComponentAccessor.getComponent(WorkflowSchemeManager.class).renameWorkflow(oldName, newName);
    }

    public WorkflowStore getStore() {
        return ComponentAccessor.getComponent(WorkflowStore.class);
    }

    /** Forgets the shared live objects; rewrites the rows of Workflow (id, name, descriptor) and DraftWorkflow (id, parentname, descriptor). */
    private void storeRows() {
        liveObjects.clear();
        DelegatorInterface delegator = ComponentAccessor.getComponent(DelegatorInterface.class);
        try {
            for (String entity : new String[] {"Workflow", "DraftWorkflow"}) {
                for (GenericValue row : delegator.findAll(entity)) {
                    delegator.removeValue(row);
                }
            }
        } catch (GenericEntityException e) {
            throw new IllegalStateException(e);
        }
        for (Map<String, String> stored : Arrays.asList(workflows, drafts)) {
            for (Map.Entry<String, String> entry : stored.entrySet()) {
                Map<String, Object> fields = new LinkedHashMap<>();
                fields.put("id", rowIds.computeIfAbsent((stored == drafts ? "draft:" : "") + entry.getKey(), key -> 10000L + rowIds.size()));
                fields.put(stored == drafts ? "parentname" : "name", entry.getKey());
                fields.put("descriptor", entry.getValue());
                delegator.create(new GenericValue(stored == drafts ? "DraftWorkflow" : "Workflow", fields));
            }
        }
    }

    private void checkName(String name) {
        if (name == null || name.trim().isEmpty() || !name.equals(name.trim())) {
            throw new IllegalArgumentException("Workflow name '" + name + "' is empty or has leading or trailing whitespace");
        }
        if (workflows.containsKey(name)) {
            throw new IllegalArgumentException("A workflow named '" + name + "' already exists");
        }
    }

    private static void setDescription(WorkflowDescriptor descriptor, String description) {
        if (description == null) {
            descriptor.getMetaAttributes().remove(JiraWorkflow.DESCRIPTION);
        } else {
            descriptor.getMetaAttributes().put(JiraWorkflow.DESCRIPTION, description);
        }
    }

    private static void stamp(ApplicationUser user, WorkflowDescriptor descriptor) {
        if (user != null) {
            descriptor.getMetaAttributes().put(JiraWorkflow.UPDATE_AUTHOR_KEY, user.getKey());
        }
        descriptor.getMetaAttributes().put(JiraWorkflow.UPDATED_DATE, Long.toString(System.currentTimeMillis()));
    }

    private static WorkflowDescriptor load(String xml) {
        try {
            return WorkflowLoader.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), false);
        } catch (Exception e) {
            throw new IllegalStateException("Stored workflow XML does not load: " + e.getMessage(), e);
        }
    }
}
