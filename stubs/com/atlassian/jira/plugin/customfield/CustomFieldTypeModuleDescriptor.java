// Stand-in for Jira's CustomFieldTypeModuleDescriptor: the plugin module of a custom field type, by its
// complete key ("<plugin key>:<module key>").
package com.atlassian.jira.plugin.customfield;

public class CustomFieldTypeModuleDescriptor {
    private final String completeKey;

    public CustomFieldTypeModuleDescriptor(String completeKey) {
        this.completeKey = completeKey;
    }

    /** The module key: the part of the complete key after the colon. */
    public String getKey() {
        return completeKey.substring(completeKey.indexOf(':') + 1);
    }
}
