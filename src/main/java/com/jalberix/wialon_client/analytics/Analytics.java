/*
 * Defines the analytics contract: event titles, the parameter enums that each supply one key/value
 * attribute, and one callback for each tracked action. In every parameter enum, all constants
 * share one constant key and each constant has its own display name, so a backend turns
 * SidebarParam.MAP into the attribute Button=Map. Implementations read Event's display name and
 * send it as the event title.
 */
package com.jalberix.wialon_client.analytics;

public interface Analytics {
    enum Event {
        DID_TAP_UNIT_ON_MAP("Did tap unit on map"),
        DID_TAP_UNIT_FROM_LIST("Did tap unit from list"),
        SIDEBAR("Sidebar"),
        TRIP_INFO("Trip info"),
        UNIT_TABS("Unit tabs"),
        MAP_FROM("Map from"),
        ACTION_BUTTONS("Action buttons"),
        NOTIFICATIONS_FILTER("Notifications filter"),
        EVENTS_BASKET("Events basket");

        /**
         * This field sits beside Enum.name() without replacing it. For example, MAP_FROM.name is
         * "Map from", while MAP_FROM.name() is "MAP_FROM".
         */
        final String name;

        Event(String name) {
            this.name = name;
        }
    }

    /**
     * getKey gives the attribute key and getName gives the attribute value for one parameter
     * constant.
     */
    interface KeyNameGetter {
        String getKey();
        String getName();
    }

    enum SidebarParam implements KeyNameGetter {
        UNITS("Units"),
        MAP("Map"),
        NOTIFICATIONS("Notifications"),
        SETTINGS("Settings"),
        CONTACTS("Contacts"),
        DASHBOARD("Dashboard");

        /**
         * All constants share this key, so a sidebar event always carries exactly one attribute,
         * under "Button".
         */
        private static final String KEY = "Button";

        private final String name;

        @Override
        public String getName() {
            return name;
        }

        SidebarParam(String name) {
            this.name = name;
        }

        @Override
        public String getKey() {
            return KEY;
        }
    }

    enum TripInfoParam implements KeyNameGetter {
        DAY_TOTAL("Day Total"), TRIP("Trip");

        private static final String KEY = "Trip";

        private final String name;

        @Override
        public String getName() {
            return name;
        }

        TripInfoParam(String name) {
            this.name = name;
        }

        @Override
        public String getKey() {
            return KEY;
        }
    }

    enum UnitTabsParam implements KeyNameGetter {
        /**
         * HISTORY is reported as "Events", not "History".
         */
        INFO("Info"), HISTORY("Events"), TIMELINE("Timeline");

        private static final String KEY = "Selected Tab";

        private final String name;

        @Override
        public String getName() {
            return name;
        }

        UnitTabsParam(String name) {
            this.name = name;
        }

        @Override
        public String getKey() {
            return KEY;
        }
    }

    enum MapFromParam implements KeyNameGetter {
        UNITS_LIST("Units List"), UNIT_TRACKING("Unit Tracking"),
        UNIT_NOTIFICATION("Unit Notification"), NOTIFICATIONS_LIST("Notifications List");

        private static final String KEY = "Screen";

        private final String name;

        @Override
        public String getName() {
            return name;
        }

        MapFromParam(String name) {
            this.name = name;
        }

        @Override
        public String getKey() {
            return KEY;
        }
    }

    enum ActionButtonsParam implements KeyNameGetter {
        COMMANDS("Commands"), NOTIFICATIONS("Notifications"),
        LOCATOR("Locator");

        /**
         * The key is fixed to "Units List" for every action, so LOCATOR yields Units List=Locator.
         */
        private static final String KEY = "Units List";

        private final String name;

        @Override
        public String getName() {
            return name;
        }

        ActionButtonsParam(String name) {
            this.name = name;
        }

        @Override
        public String getKey() {
            return KEY;
        }
    }

    enum NotificationsFilterParam implements KeyNameGetter {
        BY_UNIT("Unit"), BY_NOTIFICATIONS("Notification");

        private static final String KEY = "Filter";

        private final String name;

        @Override
        public String getName() {
            return name;
        }

        NotificationsFilterParam(String name) {
            this.name = name;
        }

        @Override
        public String getKey() {
            return KEY;
        }
    }

    /**
     * Events without a parameter carry no attributes.
     */
    void onEventsBasketEvent();

    void onDidTapUnitOnMapEvent();

    void onDidTapUnitFromListEvent();

    /**
     * Both backends send nothing when param is null.
     */
    void onSidebarEvent(SidebarParam param);

    void onTripInfoEvent(TripInfoParam param);

    void onUnitTabsEvent(UnitTabsParam param);

    void onMapFromEvent(MapFromParam param);

    void onActionButtonsEvent(ActionButtonsParam param);

    void onNotificationsFilterEvent(NotificationsFilterParam param);

    /**
     * Free-form event for callers outside the enums, such as the FAQ relay, with exactly one
     * key/value attribute.
     */
    void onCustomEvents(String eventName, String eventKey, String eventData);
}
