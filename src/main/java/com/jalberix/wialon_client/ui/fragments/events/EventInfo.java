/*
 * Holds one event-list entry: a type code, an offset and text, plus either a single event or a
 * list of trip events.
 */
package com.jalberix.wialon_client.ui.fragments.events;

import com.jalberix.wialon_client.model.Event;

import java.util.List;

public class EventInfo {
    public int offset;
    public String text;
    public Event event;
    public int type;
    public List<Event> tripsEvents;

    public EventInfo(int type, int offset, String text, Event event) {
        this.offset = offset;
        this.text = text;
        this.event = event;
        this.type = type;
    }

    /**
     * This form fills tripsEvents and leaves event null; the other constructor fills event and
     * leaves tripsEvents null.
     */
    public EventInfo(int type, int offset, String text, List<Event> trips, int dutStep) {
        this.offset = offset;
        this.text = text;
        this.tripsEvents = trips;
        this.type = type;
    }
}
