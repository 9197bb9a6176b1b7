// Stand-in for Johnson's Event: an application-wide event (e.g. "being restored from backup") with its attributes.
package com.atlassian.johnson.event;

import java.util.HashMap;
import java.util.Map;

public class Event {
    private final EventType key;
    private final String description;
    private final EventLevel level;
    private final Map<String, Object> attributes = new HashMap<>();

    public Event(EventType key, String description, EventLevel level) {
        this.key = key;
        this.description = description;
        this.level = level;
    }

    public synchronized void addAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public String getDescription() {
        return description;
    }
}
