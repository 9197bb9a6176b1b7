// Stand-in for Jira's ServletContextReference: a named attribute of Jira's servlet context, the attributes kept in memory.
package com.atlassian.jira.web.servletcontext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServletContextReference<T> {
    private static final Map<String, Object> attributes = new ConcurrentHashMap<>();

    private final String attributeName;

    public ServletContextReference(String attributeName) {
        this.attributeName = attributeName;
    }

    @SuppressWarnings("unchecked")
    public T get() {
        return (T) attributes.get(attributeName);
    }

    public void set(T value) {
        if (value == null) {
            attributes.remove(attributeName);
        } else {
            attributes.put(attributeName, value);
        }
    }
}
