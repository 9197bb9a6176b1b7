// Stand-in for Jira's EditableFieldLayout: a field configuration as the administration edits it.
package com.atlassian.jira.issue.fields.layout.field;

public class EditableFieldLayout extends FieldLayout {
    private final String description;

    public EditableFieldLayout(Long id, String name, String description) {
        super(id, name);
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
