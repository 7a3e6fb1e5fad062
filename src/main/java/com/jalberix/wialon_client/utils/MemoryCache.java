/*
 * Process-wide mutable static state read and written from elsewhere: a measure unit, a locale map,
 * an alert flag and two data-flag bitmasks.
 */
package com.jalberix.wialon_client.utils;

import com.wialon.item.Item;
import com.wialon.item.Unit;

import java.util.Map;

public class MemoryCache {

    /**
     * Measure unit.
     */
    public static int userMeasure = 0;

    /**
     * Locale map.
     */
    public static Map<String, Integer> locale;

    public static boolean mapRestrictIconsAlertWasShown = false;

    /**
     * Bitwise OR of six item and unit data flags, so a single mask carries all of them.
     */
    public static long unitsUpdateDataFlags =
            Item.dataFlag.base.getValue() |
                    Item.dataFlag.customProps.getValue() |
                    Item.dataFlag.image.getValue() |
                    Unit.dataFlag.restricted.getValue() |
                    Unit.dataFlag.commands.getValue() |
                    Unit.dataFlag.position.getValue();
    public static long unitInfoFlags = 0;
}
