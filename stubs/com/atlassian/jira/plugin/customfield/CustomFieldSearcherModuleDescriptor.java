// Stand-in for Jira's CustomFieldSearcherModuleDescriptor: the plugin module of a custom field searcher.
package com.atlassian.jira.plugin.customfield;

public class CustomFieldSearcherModuleDescriptor {
    private final String completeKey;

    public CustomFieldSearcherModuleDescriptor(String completeKey) {
        this.completeKey = completeKey;
    }

    public String getCompleteKey() {
        return completeKey;
    }
}
