// Stand-in for Jira's ReadOnlyCFType: a kind of custom field type the plugin tells apart.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public class ReadOnlyCFType extends CustomFieldType {
    public ReadOnlyCFType(String key, String name, String description) {
        super(key, name, description);
    }
}
