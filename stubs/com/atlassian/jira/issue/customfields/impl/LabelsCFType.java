// Stand-in for Jira's LabelsCFType: a kind of custom field type the plugin tells apart.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public class LabelsCFType extends CustomFieldType {
    public LabelsCFType(String key, String name, String description) {
        super(key, name, description);
    }
}
