// Stand-in for the entity engine's GenericValue: one row of an entity, by field name.
package org.ofbiz.core.entity;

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

    @Override
    public String toString() {
        return entityName + fields;
    }
}
