// Stand-in for Jira's JqlParseException: a JQL text the stand-in's parser does not accept.
package com.atlassian.jira.jql.parser;

public class JqlParseException extends Exception {
    public JqlParseException(String message) {
        super(message);
    }
}
