/*
 * Maps a continuous zoom level between 1 and 6 onto a time step per row, and onto a stretch factor
 * that grows between whole levels, for the timeline's pinch zoom.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import java.util.HashMap;
import java.util.Map;

public class ScaleHelper {

    /**
     * Minutes per step for each whole level. Only keys 1 to 6 exist, so callers must keep the
     * level in [1, 7).
     */
    private final static Map<Double, Integer> VALUES = new HashMap<Double, Integer>() {{
        put(1d, 30);
        put(2d, 15);
        put(3d, 10);
        put(4d, 5);
        put(5d, 2);
        put(6d, 1);
    }};

    public Integer convert(Double l) {
        // The level is floored first, e.g. 2.7 gives 15 min, which is 900000 ms.
        return VALUES.get(Math.floor(l)) * 60 * 1000;
    }

    public Double getMaxMultFactor(double l) {
        final double s = Math.floor(l);
        final double e = s < 6 ? s + 1 : s;
        double v1 = VALUES.get(s);
        double v2 = VALUES.get(e);
        // Ratio of this level's step to the next one's, e.g. level 2 gives 15 / 10 = 1.5. Level 6
        // compares with itself and gives 1.
        return v1 / v2;
    }

    public Double getCurrentMultFactor(double l, double maxMult) {
        final double s = Math.floor(l);
        final double e = s < 6 ? s + 1 : s;
        if (s == 6) return 1d;
        // A linear blend from 1 at a whole level toward maxMult at the next one, e.g. level 2.5
        // with maxMult 1.5 gives 1 + 0.5 × 0.5 = 1.25.
        return 1d + (l - s) / (e - s) * (maxMult - 1);
    }
}
