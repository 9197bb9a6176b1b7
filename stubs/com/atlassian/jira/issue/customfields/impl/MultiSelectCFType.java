// Stand-in for Jira's MultiSelectCFType: a kind of custom field type the plugin tells apart.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public class MultiSelectCFType extends CustomFieldType {
    public MultiSelectCFType(String key, String name, String description) {
        super(key, name, description);
    }
}
