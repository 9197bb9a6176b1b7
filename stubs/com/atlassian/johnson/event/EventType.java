// Stand-in for Johnson's EventType: the kind of an application-wide event (e.g. an import in progress).
package com.atlassian.johnson.event;

public class EventType {
    private final String type;

    public EventType(String type) {
        this.type = type;
    }
}
