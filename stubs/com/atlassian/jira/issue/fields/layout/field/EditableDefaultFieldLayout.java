// Stand-in for Jira's EditableDefaultFieldLayout: the default field configuration.
package com.atlassian.jira.issue.fields.layout.field;

public class EditableDefaultFieldLayout extends EditableFieldLayout {
    public EditableDefaultFieldLayout(Long id, String name, String description) {
        super(id, name, description);
    }
}
