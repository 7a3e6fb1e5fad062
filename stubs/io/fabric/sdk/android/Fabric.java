// Stand-in for Fabric: keeps the kits handed to with() (one per class) and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Fabric {
    private static Fabric sInstance;

    private final Map<Class<?>, Kit> mKits = new HashMap<>();

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null)
            sInstance = new Fabric();
        for (Kit kit : kits) {
            if (!sInstance.mKits.containsKey(kit.getClass()))
                sInstance.mKits.put(kit.getClass(), kit);
        }
        return sInstance;
    }

    public static synchronized boolean isInitialized() {
        return sInstance != null;
    }

    /** The kit of that class given to with(), or null. */
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        return sInstance == null ? null : type.cast(sInstance.mKits.get(type));
    }
}
