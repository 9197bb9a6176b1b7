// Stand-in for Jira's TaskProgressIndicator: keeps the last progress report of a task.
package com.atlassian.jira.task;

public class TaskProgressIndicator implements TaskProgressSink {
    private volatile TaskProgressEvent lastProgressEvent;

    @Override
    public void makeProgress(long taskProgress) {
        lastProgressEvent = new TaskProgressEvent(taskProgress);
    }

    /** The last report, or null while the task has made none. */
    public TaskProgressEvent getLastProgressEvent() {
        return lastProgressEvent;
    }
}
