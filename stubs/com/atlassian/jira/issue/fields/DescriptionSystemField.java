// Stand-in for Jira's DescriptionSystemField: the system field "description" of every issue.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;

public class DescriptionSystemField extends SystemField {
    public DescriptionSystemField() {
        super("description", "Description", Issue::getDescription);
    }
}
