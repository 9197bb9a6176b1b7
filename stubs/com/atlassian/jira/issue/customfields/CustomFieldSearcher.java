// Stand-in for Jira's CustomFieldSearcher: a searcher of custom fields, by the complete key of its module.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;

public class CustomFieldSearcher {
    private final CustomFieldSearcherModuleDescriptor descriptor;

    public CustomFieldSearcher(String completeKey) {
        this.descriptor = new CustomFieldSearcherModuleDescriptor(completeKey);
    }

    public CustomFieldSearcherModuleDescriptor getDescriptor() {
        return descriptor;
    }
}
