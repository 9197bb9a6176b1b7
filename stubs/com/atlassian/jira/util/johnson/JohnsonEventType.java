// Stand-in for Jira's JohnsonEventType: the kinds of application-wide events that Jira raises.
package com.atlassian.jira.util.johnson;

import com.atlassian.johnson.event.EventType;

public enum JohnsonEventType {
    IMPORT("import");

    private final String type;

    JohnsonEventType(String type) {
        this.type = type;
    }

    public EventType eventType() {
        return new EventType(type);
    }
}
