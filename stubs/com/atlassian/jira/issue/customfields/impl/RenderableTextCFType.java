// Stand-in for Jira's RenderableTextCFType: a kind of custom field type the plugin tells apart.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public class RenderableTextCFType extends CustomFieldType {
    public RenderableTextCFType(String key, String name, String description) {
        super(key, name, description);
    }
}
