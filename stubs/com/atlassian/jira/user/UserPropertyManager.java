// Stand-in for Jira's UserPropertyManager: one in-memory property set (opensymphony's MemoryPropertySet) per user key.
package com.atlassian.jira.user;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Property sets live in memory only, whereas Jira stores user properties in its database.
 */
public class UserPropertyManager {
    private final Map<String, PropertySet> propertySets = new ConcurrentHashMap<>();

    public PropertySet getPropertySet(ApplicationUser user) {
        return propertySets.computeIfAbsent(user.getKey(), key -> {
            MemoryPropertySet propertySet = new MemoryPropertySet();
            propertySet.init(new HashMap<>(), new HashMap<>());
            return propertySet;
        });
    }
}
