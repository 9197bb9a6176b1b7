// Stand-in for SAL's ComponentLocator: hands on to the host's ComponentAccessor.
package com.atlassian.sal.api.component;

import com.atlassian.jira.component.ComponentAccessor;

public final class ComponentLocator {
    private ComponentLocator() {
    }

    public static <T> T getComponent(Class<T> type) {
        return ComponentAccessor.getComponent(type);
    }
}
