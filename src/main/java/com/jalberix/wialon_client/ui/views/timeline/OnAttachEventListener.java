package com.jalberix.wialon_client.ui.views.timeline;

/**
 * Told by the map's timeline helper whether an event has been put on the map.
 */
public interface OnAttachEventListener {
    void onEventAttached(boolean attached);
}
