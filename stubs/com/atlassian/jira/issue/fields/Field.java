// Stand-in for Jira's Field: a field of an issue, by id and name (the plugin implements it too).
package com.atlassian.jira.issue.fields;

public interface Field extends Comparable<Object> {
    String getId();

    String getNameKey();

    String getName();
}
