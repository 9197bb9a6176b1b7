// Stand-in for Johnson's JohnsonEventContainer: the application-wide events in force, in memory.
package com.atlassian.johnson;

import com.atlassian.johnson.event.Event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JohnsonEventContainer {
    private final List<Event> events = new CopyOnWriteArrayList<>();

    public void addEvent(Event event) {
        events.add(event);
    }

    public void removeEvent(Event event) {
        events.remove(event);
    }
}
