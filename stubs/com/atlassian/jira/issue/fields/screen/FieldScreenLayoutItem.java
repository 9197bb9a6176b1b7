// Stand-in for Jira's FieldScreenLayoutItem: one field (by id) at a position on a screen tab.
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;

public class FieldScreenLayoutItem {
    private final String fieldId;
    private final int position;

    public FieldScreenLayoutItem(String fieldId, int position) {
        this.fieldId = fieldId;
        this.position = position;
    }

    public String getFieldId() {
        return fieldId;
    }

    public int getPosition() {
        return position;
    }

    /** The field from the FieldManager. */
    public OrderableField getOrderableField() {
        Field field = ComponentAccessor.getComponent(FieldManager.class).getField(fieldId);
        return field instanceof OrderableField ? (OrderableField) field : null;
    }
}
