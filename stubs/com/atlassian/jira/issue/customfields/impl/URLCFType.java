// Stand-in for Jira's URLCFType: a kind of custom field type the plugin tells apart.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public class URLCFType extends CustomFieldType {
    public URLCFType(String key, String name, String description) {
        super(key, name, description);
    }
}
