// Stand-in for Jira's NumberCFType: a kind of custom field type the plugin tells apart.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public class NumberCFType extends CustomFieldType {
    public NumberCFType(String key, String name, String description) {
        super(key, name, description);
    }
}
