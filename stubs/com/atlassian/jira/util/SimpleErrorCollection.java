// Stand-in for Jira's SimpleErrorCollection: an ErrorCollection that starts empty.
package com.atlassian.jira.util;

public class SimpleErrorCollection extends ErrorCollection {
}
