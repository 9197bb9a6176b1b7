// Stand-in for Jira's TaskDescriptor: a task submitted to a task manager, with its progress and whether it has finished.
package com.atlassian.jira.task;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class TaskDescriptor<V> {
    private final Long taskId;
    private final String description;
    private final String userName;
    private final Date startedTimestamp = new Date();
    private final TaskProgressIndicator taskProgressIndicator = new TaskProgressIndicator();
    private volatile Future<V> future;

    public TaskDescriptor(Long taskId, String description, String userName) {
        this.taskId = taskId;
        this.description = description;
        this.userName = userName;
    }

    void start(ExecutorService executor, Callable<V> callable) {
        future = executor.submit(callable);
    }

    public Long getTaskId() {
        return taskId;
    }

    public String getDescription() {
        return description;
    }

    /** The name of the user who submitted the task, or null. */
    public String getUserName() {
        return userName;
    }

    public Date getStartedTimestamp() {
        return startedTimestamp;
    }

    /** Where the task reports its progress. */
    public TaskProgressIndicator getTaskProgressIndicator() {
        return taskProgressIndicator;
    }

    public boolean isFinished() {
        return future != null && future.isDone();
    }
}
