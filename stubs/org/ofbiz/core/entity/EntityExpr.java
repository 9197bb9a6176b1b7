// Stand-in for the entity engine's EntityExpr: a condition on one field.
package org.ofbiz.core.entity;

import java.util.Locale;

public class EntityExpr {
    private final String fieldName;
    private final EntityOperator operator;
    private final Object value;
    private final boolean ignoreCase;

    public EntityExpr(String fieldName, EntityOperator operator, Object value) {
        this(fieldName, false, operator, value, false);
    }

    /** With both upper flags, field and value are compared without regard to case. */
    public EntityExpr(String fieldName, boolean upperField, EntityOperator operator, Object value, boolean upperValue) {
        this.fieldName = fieldName;
        this.operator = operator;
        this.value = value;
        this.ignoreCase = upperField && upperValue;
    }

    boolean matches(GenericValue row) {
        Object field = row.get(fieldName);
        if (ignoreCase && field != null && value != null) {
            return operator.matches(field.toString().toUpperCase(Locale.ROOT), value.toString().toUpperCase(Locale.ROOT));
        }
        return operator.matches(field, value);
    }
}
