// Stand-in for Jira's PrioritySchemeManager: the priority schemes put in; a project uses the scheme
// associated with it, else a scheme with no projects (the default). A scheme's one configuration holds
// the ids of its priorities. Each scheme is also a "FieldConfigScheme" row (id, name, description, fieldid "priority").
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PrioritySchemeManager {
    private final FieldSchemes schemes = new FieldSchemes("priority");
    private final Map<FieldConfig, List<String>> priorityIds = new ConcurrentHashMap<>();

    public void addScheme(FieldConfigScheme scheme) {
        schemes.add(scheme);
    }

    /** Puts a scheme in whose one configuration holds the priorities with these ids. */
    public void addScheme(FieldConfigScheme scheme, List<String> schemePriorityIds) {
        addScheme(scheme);
        priorityIds.put(scheme.getOneAndOnlyConfig(), new ArrayList<>(schemePriorityIds));
    }

    public FieldConfigScheme getScheme(Project project) {
        return schemes.forProject(project);
    }

    public FieldConfig getFieldConfigForDefaultMapping(FieldConfigScheme scheme) {
        return scheme.getOneAndOnlyConfig();
    }

    public List<String> getOptions(FieldConfig config) {
        return new ArrayList<>(priorityIds.getOrDefault(config, Collections.emptyList()));
    }
}
