// Stand-in for Jira's MultiUserCFType: a kind of custom field type the plugin tells apart.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public class MultiUserCFType extends CustomFieldType {
    public MultiUserCFType(String key, String name, String description) {
        super(key, name, description);
    }
}
