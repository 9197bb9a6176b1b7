// Stand-in for Jira's ImportTaskManager: runs the one data import at a time.
package com.atlassian.jira.task;

import com.atlassian.jira.event.operation.SpanningOperation;

import java.util.Locale;
import java.util.concurrent.Callable;

public interface ImportTaskManager {
    <V> TaskDescriptor<V> submitTask(Callable<V> callable, String taskName, SpanningOperation spanningOperation)
            throws AlreadyExecutingException;

    /** The running or last import, or null. */
    TaskDescriptor<?> getTask();

    void prepareCachedResourceBundleStrings(Locale locale);
}
