// Stand-in for Jira's DraftWorkflowScheme: the draft of a workflow scheme that projects use, with its own mappings.
package com.atlassian.jira.workflow;

import java.util.HashMap;
import java.util.Map;

public class DraftWorkflowScheme extends WorkflowScheme {
    private final AssignableWorkflowScheme parentScheme;

    public DraftWorkflowScheme(Long id, AssignableWorkflowScheme parentScheme, Map<String, String> mappings) {
        super(id, parentScheme.getName(), parentScheme.getDescription(), mappings);
        this.parentScheme = parentScheme;
    }

    public AssignableWorkflowScheme getParentScheme() {
        return parentScheme;
    }

    public Builder builder() {
        return new Builder(this);
    }

    /**
     * Only the whole mapping can be replaced before build(), whereas Jira's draft scheme builder
     * can also set or remove one issue type's mapping and the default workflow.
     */
    public static class Builder {
        private final DraftWorkflowScheme draft;
        private Map<String, String> mappings;

        Builder(DraftWorkflowScheme draft) {
            this.draft = draft;
            this.mappings = new HashMap<>(draft.getMappings());
        }

        public Builder setMappings(Map<String, String> mappings) {
            this.mappings = new HashMap<>(mappings);
            return this;
        }

        public DraftWorkflowScheme build() {
            return new DraftWorkflowScheme(draft.getId(), draft.getParentScheme(), mappings);
        }
    }
}
