// Stand-in for Jira's FieldValidationException: a field value that does not fit its field.
package com.atlassian.jira.issue.customfields.impl;

public class FieldValidationException extends RuntimeException {
    public FieldValidationException(String message) {
        super(message);
    }
}
