// Stand-in for Jira's SelectCFType: a kind of custom field type the plugin tells apart.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public class SelectCFType extends CustomFieldType {
    public SelectCFType(String key, String name, String description) {
        super(key, name, description);
    }
}
