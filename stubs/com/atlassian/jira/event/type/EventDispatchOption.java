// Stand-in for Jira's EventDispatchOption: which issue event (type id) an issue change dispatches.
package com.atlassian.jira.event.type;

public final class EventDispatchOption {
    public static final EventDispatchOption ISSUE_UPDATED = new EventDispatchOption(EventType.ISSUE_UPDATED_ID);
    public static final EventDispatchOption ISSUE_DELETED = new EventDispatchOption(EventType.ISSUE_DELETED_ID);

    private final Long eventTypeId;

    public EventDispatchOption(Long eventTypeId) {
        this.eventTypeId = eventTypeId;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }
}
