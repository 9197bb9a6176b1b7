// Stand-in for Jira's ModifiedValue: the old and the new value of a changed field.
package com.atlassian.jira.issue;

public class ModifiedValue {
    private final Object oldValue;
    private final Object newValue;

    public ModifiedValue(Object oldValue, Object newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    @Override
    public String toString() {
        return oldValue + " -> " + newValue;
    }
}
