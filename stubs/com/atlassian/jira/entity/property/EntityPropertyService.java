// Stand-in for Jira's EntityPropertyService: only the result type of a property read.
package com.atlassian.jira.entity.property;

import io.atlassian.fugue.Option;

public interface EntityPropertyService {
    class PropertyResult {
        private final Option<EntityProperty> entityProperty;

        public PropertyResult(Option<EntityProperty> entityProperty) {
            this.entityProperty = entityProperty;
        }

        public Option<EntityProperty> getEntityProperty() {
            return entityProperty;
        }
    }
}
