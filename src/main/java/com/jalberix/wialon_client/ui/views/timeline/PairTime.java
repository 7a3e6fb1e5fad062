package com.jalberix.wialon_client.ui.views.timeline;

import com.jalberix.wialon_client.model.Event;

import java.util.List;

/**
 * One bar of the timeline: the span from start to end in milliseconds and the events it covers.
 * All events share the timelineState of the first one.
 */
public class PairTime {

    public final long start;

    public final long end;

    public final List<Event> events;

    public PairTime(long start, long end, List<Event> events) {
        this.start = start;
        this.end = end;
        this.events = events;
    }
}
