// Stand-in for Jira's AlreadyExecutingException: a task of this kind is running already.
package com.atlassian.jira.task;

public class AlreadyExecutingException extends Exception {
    public AlreadyExecutingException(String message) {
        super(message);
    }
}
