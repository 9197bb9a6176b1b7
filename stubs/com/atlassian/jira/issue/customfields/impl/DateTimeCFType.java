// Stand-in for Jira's DateTimeCFType: a kind of custom field type the plugin tells apart.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public class DateTimeCFType extends CustomFieldType {
    public DateTimeCFType(String key, String name, String description) {
        super(key, name, description);
    }
}
