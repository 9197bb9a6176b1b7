// Stand-in for Jira's TextAreaCFType: a kind of custom field type the plugin tells apart.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public class TextAreaCFType extends CustomFieldType {
    public TextAreaCFType(String key, String name, String description) {
        super(key, name, description);
    }
}
