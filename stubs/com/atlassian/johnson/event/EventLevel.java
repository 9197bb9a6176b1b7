// Stand-in for Johnson's EventLevel: how grave an application-wide event is ("warning", "error" ...).
package com.atlassian.johnson.event;

public class EventLevel {
    private final String level;

    private EventLevel(String level) {
        this.level = level;
    }

    public static EventLevel get(String level) {
        return new EventLevel(level);
    }
}
