package com.jalberix.wialon_client.services;

/**
 * Callback of EventsService, run on the main thread after each poll of the units' states.
 */
public interface EventServiceHandler {
    void onUnitStatesChanged();
}
