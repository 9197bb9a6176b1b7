// Stand-in for Jira's ServiceOutcome: the value a service returns, or the errors it found.
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;

public class ServiceOutcome<T> {
    private final ErrorCollection errorCollection;
    private final T returnedValue;

    public ServiceOutcome(T returnedValue, ErrorCollection errorCollection) {
        this.errorCollection = errorCollection;
        this.returnedValue = returnedValue;
    }

    /** Valid when the errors are empty. */
    public boolean isValid() {
        return !errorCollection.hasAnyErrors();
    }

    public ErrorCollection getErrorCollection() {
        return errorCollection;
    }

    public T getReturnedValue() {
        return returnedValue;
    }

    public T get() {
        return returnedValue;
    }
}
