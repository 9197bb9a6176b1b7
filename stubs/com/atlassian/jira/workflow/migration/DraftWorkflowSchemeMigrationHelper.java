// Stand-in for Jira's DraftWorkflowSchemeMigrationHelper: publishes a workflow scheme draft (its mappings become the
// scheme's) as a task of the TaskManager.
package com.atlassian.jira.workflow.migration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.task.TaskDescriptor;
import com.atlassian.jira.task.TaskManager;
import com.atlassian.jira.web.action.admin.workflow.WorkflowMigrationResult;
import com.atlassian.jira.workflow.DraftWorkflowScheme;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import org.ofbiz.core.entity.GenericEntityException;

/**
 * This helper only publishes the draft, while Jira's migration helper also moves the projects'
 * issues onto the new workflows.
 */
public class DraftWorkflowSchemeMigrationHelper {
    private final DraftWorkflowScheme draft;

    public DraftWorkflowSchemeMigrationHelper(DraftWorkflowScheme draft) {
        this.draft = draft;
    }

    public TaskDescriptor<WorkflowMigrationResult> migrateAsync() throws GenericEntityException {
        return ComponentAccessor.getComponent(TaskManager.class).submitTask(() -> {
            ComponentAccessor.getComponent(WorkflowSchemeManager.class).publishDraft(draft);
            return new WorkflowMigrationResult();
        }, "Migrating projects to the draft of workflow scheme '" + draft.getName() + "'");
    }
}
