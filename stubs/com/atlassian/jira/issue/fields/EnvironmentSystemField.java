// Stand-in for Jira's EnvironmentSystemField: the system field "environment" of every issue.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;

public class EnvironmentSystemField extends SystemField {
    public EnvironmentSystemField() {
        super("environment", "Environment", Issue::getEnvironment);
    }
}
