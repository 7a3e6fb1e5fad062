// Stand-in for Answers (Fabric kit): keeps the last custom events logged, sends nothing.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.List;

public class Answers extends Kit {
    private static final int KEPT_EVENTS = 100;

    private final List<CustomEvent> mEvents = new ArrayList<>();

    /** The Answers kit given to Fabric.with, or null before that. */
    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public synchronized void logCustom(CustomEvent event) {
        if (mEvents.size() == KEPT_EVENTS)
            mEvents.remove(0);
        mEvents.add(event);
    }

    /** The last events logged, oldest first. */
    public synchronized List<CustomEvent> getEvents() {
        return new ArrayList<>(mEvents);
    }
}
