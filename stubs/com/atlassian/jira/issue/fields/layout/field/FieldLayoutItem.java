// Stand-in for Jira's FieldLayoutItem: how one field behaves in a field configuration (hidden, required,
// renderer, description).
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.fields.OrderableField;

public class FieldLayoutItem {
    private final OrderableField orderableField;
    private final String fieldDescription;
    private final boolean hidden;
    private final boolean required;
    private final String rendererType;

    /**
     * Jira's FieldLayoutItem is an interface with no constructor; this stub only stores the values
     * given here and derives none.
     */
    public FieldLayoutItem(OrderableField orderableField, String fieldDescription, boolean hidden, boolean required,
                           String rendererType) {
        this.orderableField = orderableField;
        this.fieldDescription = fieldDescription;
        this.hidden = hidden;
        this.required = required;
        this.rendererType = rendererType;
    }

    public OrderableField getOrderableField() {
        return orderableField;
    }

    public String getFieldDescription() {
        return fieldDescription;
    }

    public String getRawFieldDescription() {
        return fieldDescription;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isRequired() {
        return required;
    }

    public String getRendererType() {
        return rendererType;
    }
}
