// Stand-in for Jira's FieldConfigurationScheme: a field configuration scheme as read by id or project.
package com.atlassian.jira.issue.fields.layout.field;

public class FieldConfigurationScheme {
    private final Long id;
    private final String name;

    public FieldConfigurationScheme(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
