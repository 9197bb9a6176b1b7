// Stand-in for Jira's AssigneeSystemField: the system field "assignee" of every issue.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;

public class AssigneeSystemField extends SystemField {
    public AssigneeSystemField() {
        super("assignee", "Assignee", Issue::getAssignee);
    }
}
