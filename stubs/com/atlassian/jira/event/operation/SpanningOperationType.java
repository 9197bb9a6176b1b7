// Stand-in for Jira's SpanningOperationType: the kinds of long operations that events may belong to.
package com.atlassian.jira.event.operation;

public enum SpanningOperationType {
    EXTERNAL_IMPORT
}
