// Stand-in for Jira's TaskProgressEvent: one progress report of a task (0-100).
package com.atlassian.jira.task;

public class TaskProgressEvent {
    private final long taskProgress;

    public TaskProgressEvent(long taskProgress) {
        this.taskProgress = taskProgress;
    }

    public long getTaskProgress() {
        return taskProgress;
    }
}
