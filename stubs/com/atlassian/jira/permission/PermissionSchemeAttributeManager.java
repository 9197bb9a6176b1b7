// Stand-in for Jira's PermissionSchemeAttributeManager: attributes (key, value) of each permission scheme, in memory.
package com.atlassian.jira.permission;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionSchemeAttributeManager {
    private final Map<Long, Map<String, String>> attributesBySchemeId = new ConcurrentHashMap<>();

    public void setAttribute(Long schemeId, String key, String value) {
        attributesBySchemeId.computeIfAbsent(schemeId, id -> new ConcurrentHashMap<>()).put(key, value);
    }

    public Map<String, String> getAttributes(Long schemeId) {
        return new HashMap<>(attributesBySchemeId.getOrDefault(schemeId, new HashMap<>()));
    }
}
