// Stand-in for Jira's EventType: a kind of issue event (created, updated, deleted ...), as the event type manager holds it.
package com.atlassian.jira.event.type;

import com.atlassian.jira.user.ApplicationUser;

public class EventType {
    public static final Long ISSUE_UPDATED_ID = 2L;
    public static final Long ISSUE_DELETED_ID = 8L;

    private final Long id;
    private final String name;
    private final String description;
    private final boolean systemEventType;

    public EventType(Long id, String name, String description, boolean systemEventType) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.systemEventType = systemEventType;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The description; the stand-in holds it in one language only, whatever the user's. */
    public String getTranslatedDesc(ApplicationUser user) {
        return description;
    }

    public boolean isSystemEventType() {
        return systemEventType;
    }
}
