// Stand-in for Answers' CustomEvent (Fabric): an event name with its attributes.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {
    private final String mName;
    private final Map<String, String> mAttributes = new LinkedHashMap<>();

    public CustomEvent(String name) {
        mName = name;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        // Keeps every attribute, unlike Answers, which limits their count and length.
        mAttributes.put(key, value);
        return this;
    }

    public String getCustomType() {
        return mName;
    }

    public Map<String, String> getCustomAttributes() {
        return mAttributes;
    }

    @Override
    public String toString() {
        return mName + mAttributes;
    }
}
