/*
 * Sends every analytics call to a fixed list of backends, Flurry first and then Fabric Answers.
 * The first getInstance call builds a static instance, and the context passed on later calls is
 * ignored. Each method loops over the list and calls the same method with the same argument, so an
 * exception thrown by one backend stops the backends after it.
 */
package com.jalberix.wialon_client.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AllAnalytics implements Analytics {
    /**
     * Filled once by the constructor. The order in this list is the order in which each event
     * reaches the backends.
     */
    private final List<Analytics> analytics = new ArrayList<>();

    private static AllAnalytics allAnalytics;

    /**
     * Only the context from the first call is used. Every later call returns the same instance,
     * whatever context it passes.
     */
    public static AllAnalytics getInstance(Context context) {
        if (allAnalytics == null) {
            allAnalytics = new AllAnalytics(
                    Flurry.getInstance(context),
                    FabricAnalytics.getInstance(context)
            );
        }
        return allAnalytics;
    }

    /**
     * Varargs let getInstance list the backends in one expression. Their order is kept as given.
     */
    private AllAnalytics(Analytics... analytics) {
        this.analytics.addAll(Arrays.asList(analytics));
    }

    @Override
    public void onEventsBasketEvent() {
        for (Analytics analytic : analytics) {
            analytic.onEventsBasketEvent();
        }
    }

    @Override
    public void onDidTapUnitOnMapEvent() {
        for (Analytics analytic : analytics) {
            analytic.onDidTapUnitOnMapEvent();
        }
    }

    @Override
    public void onDidTapUnitFromListEvent() {
        for (Analytics analytic : analytics) {
            analytic.onDidTapUnitFromListEvent();
        }
    }

    @Override
    public void onSidebarEvent(SidebarParam param) {
        for (Analytics analytic : analytics) {
            analytic.onSidebarEvent(param);
        }
    }

    @Override
    public void onTripInfoEvent(TripInfoParam param) {
        for (Analytics analytic : analytics) {
            analytic.onTripInfoEvent(param);
        }
    }

    @Override
    public void onUnitTabsEvent(UnitTabsParam param) {
        for (Analytics analytic : analytics) {
            analytic.onUnitTabsEvent(param);
        }
    }

    @Override
    public void onMapFromEvent(MapFromParam param) {
        for (Analytics analytic : analytics) {
            analytic.onMapFromEvent(param);
        }
    }

    @Override
    public void onActionButtonsEvent(ActionButtonsParam param) {
        for (Analytics analytic : analytics) {
            analytic.onActionButtonsEvent(param);
        }
    }

    @Override
    public void onNotificationsFilterEvent(NotificationsFilterParam param) {
        for (Analytics analytic : analytics) {
            analytic.onNotificationsFilterEvent(param);
        }
    }

    /**
     * The key and value go through unchanged; each backend decides how to attach them.
     */
    @Override
    public void onCustomEvents(String eventName, String eventKey, String eventData) {
        for (Analytics analytic : analytics) {
            analytic.onCustomEvents(eventName, eventKey, eventData);
        }
    }
}
