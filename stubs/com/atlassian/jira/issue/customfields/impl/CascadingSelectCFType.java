// Stand-in for Jira's CascadingSelectCFType: a select list with child options; a value is a map from
// PARENT_KEY (null) to the parent option and from "1" to the child option.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public class CascadingSelectCFType extends CustomFieldType {
    public static final String PARENT_KEY = null;

    public CascadingSelectCFType(String key, String name, String description) {
        super(key, name, description);
    }
}
