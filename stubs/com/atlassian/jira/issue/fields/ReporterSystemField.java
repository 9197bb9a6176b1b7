// Stand-in for Jira's ReporterSystemField: the system field "reporter" of every issue.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;

public class ReporterSystemField extends SystemField {
    public ReporterSystemField() {
        super("reporter", "Reporter", Issue::getReporter);
    }
}
