// Stand-in for Flurry's FlurryAgent: keeps the API key it was built with and the last events logged, sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final int KEPT_EVENTS = 100;
    private static final List<Map.Entry<String, Map<String, String>>> sEvents = new ArrayList<>();
    private static String sApiKey;
    private static boolean sLogEnabled;

    private FlurryAgent() {
    }

    public static String getApiKey() {
        return sApiKey;
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, Collections.<String, String>emptyMap());
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (sLogEnabled)
            Log.i("FlurryAgent", "logEvent " + eventId + " " + parameters);
        synchronized (sEvents) {
            if (sEvents.size() == KEPT_EVENTS)
                sEvents.remove(0);
            sEvents.add(new AbstractMap.SimpleImmutableEntry<String, Map<String, String>>(eventId, new HashMap<>(parameters)));
        }
    }

    /** The last events logged, oldest first: name and parameters. */
    public static List<Map.Entry<String, Map<String, String>>> getEvents() {
        synchronized (sEvents) {
            return new ArrayList<>(sEvents);
        }
    }

    public static class Builder {
        private boolean mLogEnabled;

        public Builder withLogEnabled(boolean enabled) {
            mLogEnabled = enabled;
            return this;
        }

        /**
         * Only stores the key and the log flag and ignores the context, whereas the real build
         * starts Flurry's session tracking and reporting.
         */
        public void build(Context context, String apiKey) {
            sApiKey = apiKey;
            sLogEnabled = mLogEnabled;
        }
    }
}
