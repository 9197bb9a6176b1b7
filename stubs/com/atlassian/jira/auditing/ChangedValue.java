// Stand-in for Jira's ChangedValue: one changed value of an audit record.
package com.atlassian.jira.auditing;

public interface ChangedValue {
    String getName();

    String getFrom();

    String getTo();
}
