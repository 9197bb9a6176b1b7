// Stand-in for Jira's IndexException: re-indexing failed.
package com.atlassian.jira.issue.index;

public class IndexException extends Exception {
    public IndexException(String message) {
        super(message);
    }
}
