/*
 * Sends analytics events to Flurry through the static FlurryAgent API. The first getInstance call
 * builds the agent with logging enabled and this class's API key, and keeps a static instance; the
 * context passed on later calls is ignored. For events with a parameter, the enum's key and name
 * become a one-entry map. A null parameter gives a null map, which logEvent treats as nothing to
 * send.
 */
package com.jalberix.wialon_client.analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class Flurry implements Analytics {
    private static final boolean IS_ENABLED = true;
    private static final String API_KEY = "FLURRY_API_KEY";

    private static Flurry flurry;

    public static Flurry getInstance(Context context) {
        if (flurry == null) {
            flurry = new Flurry(context);
        }
        return flurry;
    }

    /**
     * FlurryAgent is static. This builder configures it once, when the singleton is first created.
     */
    private Flurry(Context context) {
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(context, API_KEY);
    }

    @Override
    public void onEventsBasketEvent() {
        logEvent(Event.EVENTS_BASKET);
    }

    @Override
    public void onDidTapUnitOnMapEvent() {
        logEvent(Event.DID_TAP_UNIT_ON_MAP);
    }

    @Override
    public void onDidTapUnitFromListEvent() {
        logEvent(Event.DID_TAP_UNIT_FROM_LIST);
    }

    @Override
    public void onSidebarEvent(SidebarParam param) {
        logEvent(Event.SIDEBAR, map(param));
    }

    @Override
    public void onTripInfoEvent(TripInfoParam param) {
        logEvent(Event.TRIP_INFO, map(param));
    }

    @Override
    public void onUnitTabsEvent(UnitTabsParam param) {
        logEvent(Event.UNIT_TABS, map(param));
    }

    @Override
    public void onMapFromEvent(MapFromParam param) {
        logEvent(Event.MAP_FROM, map(param));
    }

    @Override
    public void onActionButtonsEvent(ActionButtonsParam param) {
        logEvent(Event.ACTION_BUTTONS, map(param));
    }

    @Override
    public void onNotificationsFilterEvent(NotificationsFilterParam param) {
        logEvent(Event.NOTIFICATIONS_FILTER, map(param));
    }

    /**
     * Builds an anonymous HashMap subclass whose initializer adds one entry. For example,
     * TRIP_INFO with DAY_TOTAL is sent as "Trip info" with Trip=Day Total.
     */
    private Map<String, String> map(final KeyNameGetter keyNameGetter) {
        if (keyNameGetter == null) {
            return null;
        }
        return new HashMap<String, String>() {{
            put(keyNameGetter.getKey(), keyNameGetter.getName());
        }};
    }

    /**
     * If either argument is null the call ends silently, so an event is never sent without its
     * attribute.
     */
    private void logEvent(Event event, Map<String, String> params) {
        if (event == null || params == null) {
            return;
        }
        FlurryAgent.logEvent(event.name, params);
    }

    private void logEvent(Event event) {
        if (event == null) {
            return;
        }
        FlurryAgent.logEvent(event.name);
    }

    /**
     * Unlike the enum paths, this has no null checks: HashMap accepts a null key or a null value,
     * and both go to Flurry as given.
     */
    @Override
    public void onCustomEvents(String eventName, String eventKey, String eventData) {
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put(eventKey, eventData);
        FlurryAgent.logEvent(eventName, attributes);
    }
}
