// Stand-in for Jira's EntityProperty: one key and its JSON value.
package com.atlassian.jira.entity.property;

public class EntityProperty {
    private final String key;
    private final String value;

    public EntityProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
