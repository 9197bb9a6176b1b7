// Stand-in for Jira's MultiGroupCFType: a kind of custom field type the plugin tells apart, single or multiple.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public class MultiGroupCFType extends CustomFieldType {
    private final boolean multiple;

    public MultiGroupCFType(String key, String name, String description, boolean multiple) {
        super(key, name, description);
        this.multiple = multiple;
    }

    public boolean isMultiple() {
        return multiple;
    }
}
