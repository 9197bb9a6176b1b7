// Stand-in for Jira's ProjectCFType: a kind of custom field type the plugin tells apart.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public class ProjectCFType extends CustomFieldType {
    public ProjectCFType(String key, String name, String description) {
        super(key, name, description);
    }
}
