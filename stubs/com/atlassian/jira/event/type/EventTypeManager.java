// Stand-in for Jira's EventTypeManager: the event types in memory, by id; every instance (also DefaultEventTypeManager) shares the component's.
package com.atlassian.jira.event.type;

import com.atlassian.jira.component.ComponentAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class EventTypeManager {
    private final Map<Long, EventType> eventTypes = new TreeMap<>();

    public void addEventType(EventType eventType) {
        Map<Long, EventType> store = store();
        synchronized (store) {
            store.put(eventType.getId(), eventType);
        }
    }

    public EventType getEventType(Long id) {
        Map<Long, EventType> store = store();
        synchronized (store) {
            return store.get(id);
        }
    }

    public Map<Long, EventType> getEventTypesMap() {
        Map<Long, EventType> store = store();
        synchronized (store) {
            return new TreeMap<>(store);
        }
    }

    public Collection<EventType> getEventTypes() {
        return new ArrayList<>(getEventTypesMap().values());
    }

    /**
     * Instances share the registered component's map, or use their own when none is registered;
     * Jira keeps event types in its database.
     */
    private Map<Long, EventType> store() {
        EventTypeManager host = ComponentAccessor.getComponent(EventTypeManager.class);
        return host == null ? eventTypes : host.eventTypes;
    }
}
