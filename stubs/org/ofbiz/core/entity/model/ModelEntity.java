// Stand-in for the entity engine's ModelEntity: the fields an entity's row holds.
package org.ofbiz.core.entity.model;

import java.util.Set;

public class ModelEntity {
    private final Set<String> fieldNames;

    public ModelEntity(Set<String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    /** The field's name where the entity has it, else null. */
    public String getField(String fieldName) {
        return fieldNames.contains(fieldName) ? fieldName : null;
    }
}
