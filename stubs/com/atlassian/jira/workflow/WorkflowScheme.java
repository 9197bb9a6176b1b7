// Stand-in for Jira's WorkflowScheme: a workflow scheme's mappings, issue type id -> workflow name; the key null
// holds the workflow of all unassigned issue types.
package com.atlassian.jira.workflow;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class WorkflowScheme {
    private final Long id;
    private final String name;
    private final String description;
    private final Map<String, String> mappings;

    protected WorkflowScheme(Long id, String name, String description, Map<String, String> mappings) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.mappings = Collections.unmodifiableMap(new HashMap<>(mappings));
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, String> getMappings() {
        return mappings;
    }

    /** The workflow of the issue type: its own mapping, else the one for unassigned issue types (or null). */
    public String getActualWorkflow(String issueTypeId) {
        String workflow = issueTypeId == null ? null : mappings.get(issueTypeId);
        return workflow != null ? workflow : mappings.get(null);
    }
}
