// Stand-in for Jira's FieldConfig: one configuration of a field (the options of a select field hang on it).
package com.atlassian.jira.issue.fields.config;

public class FieldConfig {
    private final Long id;

    public FieldConfig(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FieldConfig && ((FieldConfig) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
