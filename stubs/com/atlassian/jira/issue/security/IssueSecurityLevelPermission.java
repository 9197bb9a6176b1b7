// Stand-in for Jira's IssueSecurityLevelPermission: who a security level grants access to (type and parameter, e.g. "group", "jira-users").
package com.atlassian.jira.issue.security;

public class IssueSecurityLevelPermission {
    private final String type;
    private final String parameter;

    public IssueSecurityLevelPermission(String type, String parameter) {
        this.type = type;
        this.parameter = parameter;
    }

    public String getType() {
        return type;
    }

    public String getParameter() {
        return parameter;
    }
}
