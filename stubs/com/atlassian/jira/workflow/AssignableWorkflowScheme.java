// Stand-in for Jira's AssignableWorkflowScheme: a workflow scheme that projects use (the default one has id null).
package com.atlassian.jira.workflow;

import java.util.Map;

public class AssignableWorkflowScheme extends WorkflowScheme {
    public AssignableWorkflowScheme(Long id, String name, String description, Map<String, String> mappings) {
        super(id, name, description, mappings);
    }
}
