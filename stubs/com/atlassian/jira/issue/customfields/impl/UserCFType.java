// Stand-in for Jira's UserCFType: a kind of custom field type the plugin tells apart.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public class UserCFType extends CustomFieldType {
    public UserCFType(String key, String name, String description) {
        super(key, name, description);
    }
}
