// Stand-in for Jira's UserPropertyService: user properties held in memory, per user id.
package com.atlassian.jira.bc.user;

import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.user.ApplicationUser;

import io.atlassian.fugue.Option;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserPropertyService {
    private final Map<Long, Map<String, String>> properties = new ConcurrentHashMap<>();

    public EntityPropertyService.PropertyResult getProperty(ApplicationUser user, Long entityId, String key) {
        // The calling user is ignored, so no permission check is made, unlike Jira.
        String value = properties.getOrDefault(entityId, Collections.emptyMap()).get(key);
        return new EntityPropertyService.PropertyResult(value == null ? Option.none() : Option.some(new EntityProperty(key, value)));
    }

    public void setProperty(ApplicationUser user, String key, String value) {
        properties.computeIfAbsent(user.getId(), id -> new ConcurrentHashMap<>()).put(key, value);
    }
}
