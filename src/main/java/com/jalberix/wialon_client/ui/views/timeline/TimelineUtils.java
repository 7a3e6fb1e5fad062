/*
 * Supplies the timeline view's fixed color palettes, unit-string and icon lookups, and drawing and
 * sizing helpers. Tone colors are shared through a caller-owned map of per-base-color flag arrays.
 * removeAllToneColor must fill that map before chooseToneColor takes slots from it, and
 * removeToneColor gives a slot back. The path helper builds a rounded rectangle from relative
 * moves, and the column color getters reject positions at or above TimelineView.MAX_COLUMN_COUNT.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import android.graphics.Color;
import android.graphics.Path;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.utils.UIUtils;

import java.util.HashMap;
import java.util.Map;

public class TimelineUtils {

    /**
     * Column fill colors keyed by column position 0 to 3. They have the same RGB as
     * TIMELINE_COLORS, with a 77 alpha prefix that makes them translucent.
     */
    private static final Map<Integer, Integer> TIMELINE_COLORS_ALPHA = new HashMap<Integer, Integer>() {{
        put(0, Color.parseColor("#77da7c1f"));
        put(1, Color.parseColor("#77666666"));
        put(2, Color.parseColor("#770a9e2f"));
        put(3, Color.parseColor("#77ed1c24"));
    }};

    public static final Map<Integer, Integer> TIMELINE_COLORS = new HashMap<Integer, Integer>() {{
        put(0, Color.parseColor("#da7c1f"));
        put(1, Color.parseColor("#666666"));
        put(2, Color.parseColor("#0a9e2f"));
        put(3, Color.parseColor("#ed1c24"));
    }};

    /**
     * These use the same RGB with a cc alpha prefix, so a selected column is drawn more opaque
     * than the 77 fills returned by getColumnColor.
     */
    public static final Map<Integer, Integer> TIMELINE_PRESS_COLORS = new HashMap<Integer, Integer>() {{
        put(0, Color.parseColor("#ccda7c1f"));
        put(1, Color.parseColor("#cc666666"));
        put(2, Color.parseColor("#cc0a9e2f"));
        put(3, Color.parseColor("#cced1c24"));
    }};

    /**
     * Keyed by the exact int values in TIMELINE_COLORS. Each entry holds four tones, and the first
     * tone equals the base color itself.
     */
    public static final Map<Integer, Integer[]> TIMELINE_COLOR_TONE = new HashMap<Integer, Integer[]>() {{
        put(Color.parseColor("#da7c1f"), new Integer[] {
                Color.parseColor("#da7c1f"),
                Color.parseColor("#ffa548"),
                Color.parseColor("#ffce70"),
                Color.parseColor("#ad5600")
        });
        put(Color.parseColor("#666666"), new Integer[] {
                Color.parseColor("#666666"),
                Color.parseColor("#8b8b8b"),
                Color.parseColor("#b3b3b3"),
                Color.parseColor("#424242")
        });
        put(Color.parseColor("#0a9e2f"), new Integer[] {
                Color.parseColor("#0a9e2f"),
                Color.parseColor("#4bc550"),
                Color.parseColor("#79f078"),
                Color.parseColor("#007400")
        });
        put(Color.parseColor("#ed1c24"), new Integer[] {
                Color.parseColor("#ed1c24"),
                Color.parseColor("#ff5847"),
                Color.parseColor("#ff866c"),
                Color.parseColor("#bc0007")
        });
    }};

    public static final Map<String, Integer> TYPE_TO_METRIC = new HashMap<String, Integer>() {{
        put("km", R.string.km);
        put("lt", R.string.sensor_lt);
        put("hours", R.string.h);
        put("rpm", R.string.sensor_rpm);
    }};

    /**
     * Unlike TYPE_TO_METRIC, this map has no "rpm" key, so a lookup for that type returns null.
     */
    public static final Map<String, Integer> TYPE_TO_DRAWABLE = new HashMap<String, Integer>() {{
        put("km", R.drawable.distance);
        put("lt", R.drawable.fuel_drop);
        put("hours", R.drawable.duration);
    }};

    /**
     * The map must already hold a flag array for the event's base color, as set up by
     * removeAllToneColor. The first free slot is taken, and its color wraps over the four tones:
     * slot 5 gives 5 % 4 = 1, the second tone.
     */
    public static void chooseToneColor(Map<Integer, Boolean[]> sColorTone, EventColor eventColor) {
        int baseColor = eventColor.getBaseColor();
        int resIndex = findFreeIndex(sColorTone.get(baseColor));

        Integer[] toneArray = TIMELINE_COLOR_TONE.get(baseColor);
        int color = toneArray[resIndex % toneArray.length];
        // Marking the slot used means the next event with the same base color gets a different
        // index. The stored index is what removeToneColor later clears.
        sColorTone.get(baseColor)[resIndex] = true;

        eventColor.setToneColor(color);
        eventColor.setColorIndex(resIndex);
    }

    public static void removeToneColor(Map<Integer, Boolean[]> sColorTone, EventColor eventColor) {
        // This frees exactly the slot recorded by chooseToneColor, so that index can be reused.
        sColorTone.get(eventColor.getBaseColor())[eventColor.getColorIndex()] = false;
    }

    public static void removeAllToneColor(Map<Integer, Boolean[]> sColorTone) {
        sColorTone.clear();

        for (Map.Entry<Integer, Integer> entry : TIMELINE_COLORS.entrySet()) {

            // A new Boolean[] holds nulls, so each flag is set to false explicitly. Otherwise
            // findFreeIndex would unbox a null.
            Boolean[] customArray = new Boolean[10];
            for (int i = 0; i < customArray.length; i++) {
                customArray[i] = false;
            }
            sColorTone.put(entry.getValue(), customArray);
        }
    }

    private static int findFreeIndex(Boolean[] customArray) {
        for (int i = 0; i < customArray.length; i++) {
            if (!customArray[i]) {
                return i;
            }
        }

        // This is reached when all ten slots of one base color are in use at once, for example on
        // an eleventh event without any removals.
        throw new IllegalStateException("Boolean array can't contain more than 10 true flags");
    }

    public static Path drawPreLollipopRoundRect(float left, float top, float right, float bottom,
                                                float rx, float ry, boolean drawLeft) {

        Path path = new Path();
        float w = right - left;
        float h = bottom - top;
        if (rx < 0) {
            rx = 0;
        }

        if (ry < 0) {
            ry = 0;
        }

        // The radii are clamped so the two corners fit on each side. With a width of 100, a height
        // of 40 and rx = ry = 30, ry becomes 20 and rx stays 30.
        if (rx > w / 2) {
            rx = w / 2;
        }

        if (ry > h / 2) {
            ry = h / 2;
        }

        // The path starts on the right edge just below the top-right corner. It runs left along
        // the top, then down the left side, and all later moves are relative to that point.
        path.moveTo(right, top + ry);
        path.rQuadTo(0, -ry, -rx, -ry);

        path.rLineTo(-(w - 2 * rx), 0);
        path.rQuadTo(-rx, 0, -rx, ry);

        path.rLineTo(0, h - 2 * ry);

        if (drawLeft) {
            // square bottom corners
            path.rLineTo(0, ry);
            path.rLineTo(w, 0);
            path.rLineTo(0, -ry);
        } else {
            // Rounded bottom corners mirror the top: the path curves into the bottom edge, runs
            // right and curves up, ending at the bottom of the right-edge segment.
            path.rQuadTo(0, ry, rx, ry);
            path.rLineTo(w - 2 * rx, 0);
            path.rQuadTo(rx, 0, rx, -ry);
        }

        // The path climbs back up the right edge to the start point before closing.
        path.rLineTo(0, -(h - 2 * ry));
        path.close();
        return path;
    }

    /**
     * Each visible row is 64dp, up to three rows. A count of 0 still reserves one row, and any
     * count from 3 up, or below 0, gives 192dp.
     */
    public static int getListViewHeight(int count) {
        switch (count) {
            case 0:
            case 1:
                return (int) UIUtils.dpToPx(64);
            case 2:
                return (int) UIUtils.dpToPx(128);
            case 3:
            default:
                return (int) UIUtils.dpToPx(192);
        }
    }

    public static int getColumnColor(int position) {
        if (position >= TimelineView.MAX_COLUMN_COUNT) {
            throw new IllegalArgumentException(
                    String.format("LayoutParams.position must be less than MAX_COLUMN_COUNT. [position = %d; MAX_COLUMN_COUNT = %d]", position, TimelineView.MAX_COLUMN_COUNT)
            );
        }
        return TIMELINE_COLORS_ALPHA.get(position);
    }

    public static int getSelectedColumnColor(int position) {
        if (position >= TimelineView.MAX_COLUMN_COUNT) {
            throw new IllegalArgumentException(
                    String.format("LayoutParams.position must be less than MAX_COLUMN_COUNT. [position = %d; MAX_COLUMN_COUNT = %d]", position, TimelineView.MAX_COLUMN_COUNT)
            );
        }
        return TIMELINE_PRESS_COLORS.get(position);
    }
}
