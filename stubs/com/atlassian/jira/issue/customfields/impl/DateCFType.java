// Stand-in for Jira's DateCFType: a kind of custom field type the plugin tells apart.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public class DateCFType extends CustomFieldType {
    public DateCFType(String key, String name, String description) {
        super(key, name, description);
    }
}
