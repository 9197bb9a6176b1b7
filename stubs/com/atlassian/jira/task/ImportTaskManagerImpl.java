// Stand-in for Jira's ImportTaskManagerImpl: runs one import at a time on a background thread; a second one while it runs is refused.
package com.atlassian.jira.task;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.operation.SpanningOperation;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImportTaskManagerImpl implements ImportTaskManager {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "import-task");
        thread.setDaemon(true);
        return thread;
    });
    private TaskDescriptor<?> task;
    private long lastId;

    @Override
    public synchronized <V> TaskDescriptor<V> submitTask(Callable<V> callable, String taskName, SpanningOperation spanningOperation)
            throws AlreadyExecutingException {
        if (task != null && !task.isFinished()) {
            throw new AlreadyExecutingException("An import is running already: " + task.getDescription());
        }
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        TaskDescriptor<V> newTask = new TaskDescriptor<>(++lastId, taskName, user == null ? null : user.getName());
        task = newTask;
        newTask.start(executor, callable);
        return newTask;
    }

    @Override
    public synchronized TaskDescriptor<?> getTask() {
        return task;
    }

    /** The stand-in's task messages come from no resource bundle: nothing to prepare. */
    @Override
    public void prepareCachedResourceBundleStrings(Locale locale) {
    }
}
