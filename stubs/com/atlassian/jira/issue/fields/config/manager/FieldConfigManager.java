// Stand-in for Jira's FieldConfigManager: the field configurations of the stand-in, by id.
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.fields.config.FieldConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FieldConfigManager {
    private final Map<Long, FieldConfig> configs = new ConcurrentHashMap<>();

    public void addFieldConfig(FieldConfig fieldConfig) {
        configs.put(fieldConfig.getId(), fieldConfig);
    }

    public FieldConfig getFieldConfig(Long id) {
        return id == null ? null : configs.get(id);
    }
}
