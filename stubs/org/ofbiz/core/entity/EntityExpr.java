// Stand-in for the entity engine's EntityExpr: a condition on one field.
package org.ofbiz.core.entity;

public class EntityExpr {
    private final String fieldName;
    private final EntityOperator operator;
    private final Object value;

    public EntityExpr(String fieldName, EntityOperator operator, Object value) {
        this.fieldName = fieldName;
        this.operator = operator;
        this.value = value;
    }

    boolean matches(GenericValue row) {
        return operator.matches(row.get(fieldName), value);
    }
}
