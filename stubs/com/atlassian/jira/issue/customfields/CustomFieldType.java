// Stand-in for Jira's CustomFieldType: a type of custom field by its complete key (e.g.
// "com.atlassian.jira.plugin.system.customfieldtypes:select"); the impl package holds the kinds the plugin tells apart.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;

public class CustomFieldType {
    private final String key;
    private final String name;
    private final String description;

    public CustomFieldType(String key, String name, String description) {
        this.key = key;
        this.name = name;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public CustomFieldTypeModuleDescriptor getDescriptor() {
        return new CustomFieldTypeModuleDescriptor(key);
    }

    @Override
    public String toString() {
        return key;
    }
}
