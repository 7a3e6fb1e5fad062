// Stand-in for the tracking server SDK's listener registry: event handlers per event constant,
// shared by the session and the items.
package com.wialon.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Listeners {
    private final Map<Enum, CopyOnWriteArrayList<EventHandler>> mHandlers = new ConcurrentHashMap<>();

    public void add(EventHandler h, Enum... events) {
        for (Enum e : events) {
            mHandlers.computeIfAbsent(e, k -> new CopyOnWriteArrayList<>()).addIfAbsent(h);
        }
    }

    public void remove(EventHandler h, Enum... events) {
        for (Enum e : events) {
            CopyOnWriteArrayList<EventHandler> list = mHandlers.get(e);
            if (list != null) {
                list.remove(h);
            }
        }
    }

    public void fire(Enum event, Object sender, Object data, Object extra) {
        CopyOnWriteArrayList<EventHandler> list = mHandlers.get(event);
        if (list != null) {
            for (EventHandler h : list) {
                try {
                    h.onEvent(event, sender, data, extra);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
