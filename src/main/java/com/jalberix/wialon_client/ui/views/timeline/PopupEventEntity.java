/*
 * Pairs an event and its metric type with a marker index and an EventColor, passing colour getters
 * and setters through to that EventColor. setEventColor replaces the object, while setColor,
 * setToneColor and setColorIndex change it in place. An EventColor passed to setEventColor is
 * therefore altered by later calls to those setters.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import com.jalberix.wialon_client.model.Event;

public class PopupEventEntity {

    private final Event event;

    private final String metricType;

    /**
     * Starts at -1 until setMarkerIndex is called.
     */
    private int markerIndex = -1;

    private EventColor eventColor;

    /**
     * The base colour seeds a new EventColor owned by this entity.
     */
    public PopupEventEntity(Event event, String metricType, int baseColor) {
        this.event = event;
        this.metricType = metricType;
        this.eventColor = new EventColor(baseColor);
    }

    public EventColor getEventColor() {
        return eventColor;
    }

    public void setEventColor(EventColor eventColor) {
        this.eventColor = eventColor;
    }

    public int getToneColor() {
        return eventColor.getToneColor();
    }

    public void setToneColor(int toneColor) {
        this.eventColor.setToneColor(toneColor);
    }

    public void setColorIndex(int colorIndex) {
        this.eventColor.setColorIndex(colorIndex);
    }

    public int getColorIndex() {
        return eventColor.getColorIndex();
    }

    public Event getEvent() {
        return event;
    }

    public String getMetricType() {
        return metricType;
    }

    public int getColor() {
        return eventColor.getBaseColor();
    }

    public int getMarkerIndex() {
        return markerIndex;
    }

    public void setMarkerIndex(int markerIndex) {
        this.markerIndex = markerIndex;
    }

    public void setColor(int color) {
        this.eventColor.setBaseColor(color);
    }
}
