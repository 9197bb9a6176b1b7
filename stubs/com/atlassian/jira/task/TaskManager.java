// Stand-in for Jira's TaskManager: runs submitted tasks in the background and keeps them, in memory, by id.
package com.atlassian.jira.task;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A concrete class here, whereas Jira's TaskManager is an interface implemented by
 * TaskManagerImpl.
 */
public class TaskManager {
    private final Map<Long, TaskDescriptor<?>> tasks = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "task-manager");
        thread.setDaemon(true);
        return thread;
    });

    /** Starts the task for the logged-in user. */
    public <V> TaskDescriptor<V> submitTask(Callable<V> callable, String taskDescription) {
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        TaskDescriptor<V> task = new TaskDescriptor<>(nextId.getAndIncrement(), taskDescription, user == null ? null : user.getName());
        tasks.put(task.getTaskId(), task);
        task.start(executor, callable);
        return task;
    }

    public TaskDescriptor<?> getTask(Long taskId) {
        return tasks.get(taskId);
    }
}
