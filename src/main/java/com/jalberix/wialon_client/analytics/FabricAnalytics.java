/*
 * Sends analytics events to Fabric Answers as custom events. The first getInstance call registers
 * an Answers kit with Fabric and keeps a static instance. Events without a parameter become a
 * CustomEvent titled with the Event name. Events with a parameter also get one attribute from the
 * enum's key and name. A null parameter produces no event, and logEvent skips it.
 */
package com.jalberix.wialon_client.analytics;

import android.content.Context;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

public class FabricAnalytics implements Analytics {
    private static final boolean IS_ENABLED = true;

    private static FabricAnalytics fabric;

    public static FabricAnalytics getInstance(Context context) {
        if (fabric == null) {
            fabric = new FabricAnalytics(context);
        }
        return fabric;
    }

    /**
     * Registers the Answers kit with Fabric once, when the singleton is first built.
     */
    private FabricAnalytics(Context context) {
        Fabric.with(context, new Answers());
    }

    @Override
    public void onEventsBasketEvent() {
        logEvent(createEvent(Event.EVENTS_BASKET));
    }

    @Override
    public void onDidTapUnitOnMapEvent() {
        logEvent(createEvent(Event.DID_TAP_UNIT_ON_MAP));
    }

    @Override
    public void onDidTapUnitFromListEvent() {
        logEvent(createEvent(Event.DID_TAP_UNIT_FROM_LIST));
    }

    @Override
    public void onSidebarEvent(SidebarParam param) {
        logEvent(createEvent(Event.SIDEBAR, param));
    }

    @Override
    public void onTripInfoEvent(TripInfoParam param) {
        logEvent(createEvent(Event.TRIP_INFO, param));
    }

    @Override
    public void onUnitTabsEvent(UnitTabsParam param) {
        logEvent(createEvent(Event.UNIT_TABS, param));
    }

    @Override
    public void onMapFromEvent(MapFromParam param) {
        logEvent(createEvent(Event.MAP_FROM, param));
    }

    @Override
    public void onActionButtonsEvent(ActionButtonsParam param) {
        logEvent(createEvent(Event.ACTION_BUTTONS, param));
    }

    @Override
    public void onNotificationsFilterEvent(NotificationsFilterParam param) {
        logEvent(createEvent(Event.NOTIFICATIONS_FILTER, param));
    }

    /**
     * Returns null for a null parameter, so logEvent drops the event rather than sending it
     * without its attribute. For example, SIDEBAR with MAP gives the event "Sidebar" with
     * Button=Map.
     */
    private CustomEvent createEvent(Event event, KeyNameGetter keyNameGetter) {
        if (keyNameGetter == null) {
            return null;
        }
        CustomEvent customEvent = new CustomEvent(event.name);
        customEvent.putCustomAttribute(keyNameGetter.getKey(), keyNameGetter.getName());
        return customEvent;
    }

    private CustomEvent createEvent(Event event) {
        return new CustomEvent(event.name);
    }

    /**
     * This null check turns a null parameter into a silent no-op.
     */
    private void logEvent(CustomEvent customEvent) {
        if (customEvent != null) {
            Answers.getInstance().logCustom(customEvent);
        }
    }

    /**
     * putCustomAttribute returns the event itself, so the event and its attribute are built in one
     * expression. The key and value are not checked for null.
     */
    @Override
    public void onCustomEvents(String eventName, String eventKey, String eventData) {
        logEvent(new CustomEvent(eventName).putCustomAttribute(eventKey, eventData));
    }
}
