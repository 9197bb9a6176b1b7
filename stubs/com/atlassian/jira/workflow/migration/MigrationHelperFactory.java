// Stand-in for Jira's MigrationHelperFactory: makes the helper that moves projects onto a workflow scheme draft.
package com.atlassian.jira.workflow.migration;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.workflow.DraftWorkflowScheme;

import java.util.List;

public class MigrationHelperFactory {
    public DraftWorkflowSchemeMigrationHelper createMigrationHelper(Project triggerProject, List<Project> projects,
                                                                    DraftWorkflowScheme draft) {
        return new DraftWorkflowSchemeMigrationHelper(draft);
    }
}
