// Stand-in for Jira's TaskProgressSink: where a running task reports how far it is (0-100).
package com.atlassian.jira.task;

public interface TaskProgressSink {
    TaskProgressSink NULL_SINK = taskProgress -> {
    };

    void makeProgress(long taskProgress);
}
