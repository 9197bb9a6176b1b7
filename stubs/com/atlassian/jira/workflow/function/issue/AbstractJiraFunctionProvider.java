// Stand-in for Jira's AbstractJiraFunctionProvider: the base of a plugin's post functions; the issue of the
// transition is the transient variable "issue".
package com.atlassian.jira.workflow.function.issue;

import com.atlassian.jira.issue.MutableIssue;
import com.opensymphony.workflow.FunctionProvider;

import java.util.Map;

public abstract class AbstractJiraFunctionProvider implements FunctionProvider {
    protected MutableIssue getIssue(Map transientVars) {
        return (MutableIssue) transientVars.get("issue");
    }
}
