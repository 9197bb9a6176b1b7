// Stand-in for Jira's RequestMethod: the HTTP methods an action may allow.
package com.atlassian.jira.security.request;

public enum RequestMethod {
    GET, POST
}
