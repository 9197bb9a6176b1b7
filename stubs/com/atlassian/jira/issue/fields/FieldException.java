// Stand-in for Jira's FieldException: the fields could not be listed.
package com.atlassian.jira.issue.fields;

public class FieldException extends Exception {
    public FieldException(String message) {
        super(message);
    }
}
