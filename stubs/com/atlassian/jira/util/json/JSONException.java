// Stand-in for Jira's JSONException.
package com.atlassian.jira.util.json;

public class JSONException extends Exception {
    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
