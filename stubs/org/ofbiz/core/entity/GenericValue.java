// Stand-in for the entity engine's GenericValue: one row of an entity, by field name.
package org.ofbiz.core.entity;

import org.ofbiz.core.entity.model.ModelEntity;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

public class GenericValue {
    private final String entityName;
    private final Map<String, Object> fields;

    public GenericValue(String entityName, Map<String, Object> fields) {
        this.entityName = entityName;
        this.fields = new LinkedHashMap<>(fields);
    }

    public String getEntityName() {
        return entityName;
    }

    public Object get(String fieldName) {
        return fields.get(fieldName);
    }

    public String getString(String fieldName) {
        Object value = fields.get(fieldName);
        return value == null ? null : value.toString();
    }

    public Long getLong(String fieldName) {
        Object value = fields.get(fieldName);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public Timestamp getTimestamp(String fieldName) {
        Object value = fields.get(fieldName);
        return value == null ? null : value instanceof java.util.Date ? new Timestamp(((java.util.Date) value).getTime())
                : Timestamp.valueOf(value.toString());
    }

    /**
     * The model holds only the fields present in this row, unlike the entity engine, whose model
     * lists every field the entity defines.
     */
    public ModelEntity getModelEntity() {
        return new ModelEntity(fields.keySet());
    }

    @Override
    public String toString() {
        return entityName + fields;
    }
}
