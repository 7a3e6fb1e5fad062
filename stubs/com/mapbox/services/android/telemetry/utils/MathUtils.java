// Stand-in for Mapbox telemetry's MathUtils: clamps a value into a range.
package com.mapbox.services.android.telemetry.utils;

public final class MathUtils {
    private MathUtils() {
    }

    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
