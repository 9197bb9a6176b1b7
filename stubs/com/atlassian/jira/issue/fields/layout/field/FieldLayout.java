// Stand-in for Jira's FieldLayout: a field configuration, the list of its field layout items.
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FieldLayout {
    private final Long id;
    private final String name;
    private final List<FieldLayoutItem> fieldLayoutItems = new CopyOnWriteArrayList<>();

    public FieldLayout(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Jira's FieldLayout has no such method; in this stub it is the only way items get in, and
     * they keep the order of these calls.
     */
    public void addFieldLayoutItem(FieldLayoutItem fieldLayoutItem) {
        fieldLayoutItems.add(fieldLayoutItem);
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<FieldLayoutItem> getFieldLayoutItems() {
        return new ArrayList<>(fieldLayoutItems);
    }

    public FieldLayoutItem getFieldLayoutItem(OrderableField orderableField) {
        return fieldLayoutItems.stream().filter(item -> item.getOrderableField().getId().equals(orderableField.getId()))
                .findFirst().orElse(null);
    }

    /** The fields hidden in this configuration, and the custom fields not in scope for the project and issue types. */
    public List<Field> getHiddenFields(Project project, List<String> issueTypeIds) {
        List<Field> hidden = new ArrayList<>();
        for (FieldLayoutItem item : fieldLayoutItems) {
            if (item.isHidden()) {
                hidden.add(item.getOrderableField());
            }
        }
        for (CustomField field : ComponentAccessor.getCustomFieldManager().getCustomFieldObjects()) {
            if (!hidden.contains(field) && !field.isInScopeForSearch(project, issueTypeIds)) {
                hidden.add(field);
            }
        }
        return hidden;
    }
}
