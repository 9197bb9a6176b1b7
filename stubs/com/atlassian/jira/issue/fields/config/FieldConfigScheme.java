// Stand-in for Jira's FieldConfigScheme: a configuration scheme (context) of a field: its projects (none =
// all), its issue types (a null element = all) and its configurations by issue type id (null key = all).
package com.atlassian.jira.issue.fields.config;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.ConfigurableField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unlike Jira, where FieldConfigScheme is an interface, this stub is a class that keeps the
 * projects and issue types given to its constructor.
 */
public class FieldConfigScheme {
    private final Long id;
    private final String name;
    private final String description;
    private final String fieldId;
    private final Map<String, FieldConfig> configs;
    private final List<Project> associatedProjects;
    private final List<IssueType> associatedIssueTypes;

    public FieldConfigScheme(Long id, String name, String description, String fieldId, Map<String, FieldConfig> configs,
                             List<Project> associatedProjects, List<IssueType> associatedIssueTypes) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.fieldId = fieldId;
        this.configs = configs == null ? new HashMap<>() : new HashMap<>(configs);
        this.associatedProjects = associatedProjects == null ? new ArrayList<>() : new ArrayList<>(associatedProjects);
        this.associatedIssueTypes = associatedIssueTypes == null ? new ArrayList<>() : new ArrayList<>(associatedIssueTypes);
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

    /** The field of the scheme, from the FieldManager. */
    public ConfigurableField getField() {
        Field field = fieldId == null ? null : ComponentAccessor.getComponent(FieldManager.class).getField(fieldId);
        return field instanceof ConfigurableField ? (ConfigurableField) field : null;
    }

    public Map<String, FieldConfig> getConfigs() {
        return new HashMap<>(configs);
    }

    /** The configuration when the scheme has exactly one, else null. */
    public FieldConfig getOneAndOnlyConfig() {
        Set<FieldConfig> distinct = new HashSet<>(configs.values());
        return distinct.size() == 1 ? distinct.iterator().next() : null;
    }

    public List<Project> getAssociatedProjectObjects() {
        return new ArrayList<>(associatedProjects);
    }

    public Collection<IssueType> getAssociatedIssueTypes() {
        return new ArrayList<>(associatedIssueTypes);
    }

    public static class Builder {
        private Long id;
        private String name;
        private String description;
        private String fieldId;
        private Map<String, FieldConfig> configs;

        public Builder setId(Long id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setFieldId(String fieldId) {
            this.fieldId = fieldId;
            return this;
        }

        public Builder setConfigs(Map<String, FieldConfig> configs) {
            this.configs = configs;
            return this;
        }

        /**
         * The Builder has no setters for projects or issue types, so every scheme it builds has
         * none of either, and that reads as a scheme for all projects.
         */
        public FieldConfigScheme toFieldConfigScheme() {
            return new FieldConfigScheme(id, name, description, fieldId, configs, null, null);
        }
    }
}
