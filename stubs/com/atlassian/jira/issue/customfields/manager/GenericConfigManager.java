// Stand-in for Jira's GenericConfigManager: values stored by data type and key (e.g. "DefaultValue" and a
// field configuration id), in memory.
package com.atlassian.jira.issue.customfields.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GenericConfigManager {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public void create(String dataType, String key, Object value) {
        if (value == null) {
            values.remove(dataType + "\n" + key);
        } else {
            values.put(dataType + "\n" + key, value);
        }
    }

    public Object retrieve(String dataType, String key) {
        return values.get(dataType + "\n" + key);
    }
}
