// Stand-in for the event library's EventPublisher: listeners registered in memory get each published event through their matching @EventListener methods.
package com.atlassian.event.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventPublisher {
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void register(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        // Atlassian's publisher logs a failing listener and carries on; this stub
                        // rethrows, so publish fails and later listeners miss the event.
                        throw new IllegalStateException("Listener " + method + " failed", e.getCause());
                    }
                }
            }
        }
    }
}
