/*
 * Typed getters and setters over one private SharedPreferences file. Each getter reads with a
 * fixed default, and each setter writes asynchronously with apply(). Besides the named flags, it
 * stores one string per unit in the same file, keyed by the unit id's decimal text, so clear()
 * wipes both kinds of entry.
 */
package com.jalberix.wialon_client.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalSettings {

    /**
     * Formatted as two space-separated groups of three pipe-separated integers. getCustomProperty
     * returns it for any unit with no stored value.
     */
    public final static String DEFAULT_CUSTOM_PROPERTY = String.format("%d|%d|%d %d|%d|%d", -1, -2, -3, 0, 1, 2);

    private final static String NOTIFICATION_SOUND = "notification_sound";

    private final static String BLOCK_SCREEN_MODE = "block_screen_mode";

    private final static String SHOW_ZOOM_CONTROLS = "show_zoom_controls";

    private static final String BATTERY_OPTIMISATION_SHOWN = "property_is_optimisation";

    private final static String SHOW_INTRO = "show_intro";

    private final static String SETTINGS_PREFERENCES = "settings_preferences";

    public static int getNotificationSound(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getInt(NOTIFICATION_SOUND, 0);
    }

    public static void setNotificationSound(Context context, int notificationSound){
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(NOTIFICATION_SOUND, notificationSound);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getter sees the new value immediately.
        editor.apply();
    }

    public static int getBlockScreenMode(Context context){
        SharedPreferences preferences = getPreferences(context);
        // Returns 2 until a mode has been stored.
        return preferences.getInt(BLOCK_SCREEN_MODE, 2);
    }

    public static void setBlockScreenMode(Context context, int blockScreenMode){
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(BLOCK_SCREEN_MODE, blockScreenMode);
        editor.apply();
    }

    public static boolean isVisibleZoomControls(Context context){
        SharedPreferences preferences = getPreferences(context);
        // Zoom controls stay hidden until explicitly enabled.
        return preferences.getBoolean(SHOW_ZOOM_CONTROLS, false);
    }

    public static void setZoomControlsVisibility(Context context, Boolean isVisible){
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(SHOW_ZOOM_CONTROLS, isVisible);
        editor.apply();
    }

    public static boolean isShowIntro(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // Defaults to true, so the intro counts as due until setShowIntro(false) is called.
        return preferences.getBoolean(SHOW_INTRO, true);
    }

    public static void setBatteryOptimisationDialogShown(Context context, Boolean isShow) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(BATTERY_OPTIMISATION_SHOWN, isShow);
        editor.apply();
    }

    public static boolean isBatteryOptimisationDialogShown(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // Defaults to true, so the dialog counts as already shown unless false has been stored.
        return preferences.getBoolean(BATTERY_OPTIMISATION_SHOWN, true);
    }

    public static void setShowIntro(Context context, Boolean isShow) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(SHOW_INTRO, isShow);
        editor.apply();
    }

    public static void setCustomProperty(Context context, long unitId, String customPropertyValue) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // The key is the plain decimal id, for example 734 becomes "734". Because none of the
        // named flag keys is numeric, unit entries cannot collide with them.
        editor.putString(String.valueOf(unitId), customPropertyValue);
        editor.apply();
    }

    public static void removeCustomProperty(Context context, long unitId) {
        SharedPreferences monitorPrefs = getPreferences(context);
        String key = String.valueOf(unitId);
        // The contains check skips opening an editor and applying when there is nothing to remove.
        if (monitorPrefs.contains(key)) {
            SharedPreferences.Editor editor = monitorPrefs.edit();
            editor.remove(key);
            editor.apply();
        }
    }

    public static String getCustomProperty(Context context, long unitId) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getString(String.valueOf(unitId), DEFAULT_CUSTOM_PROPERTY);
    }

    public static void clear(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // Removes every key in the file, including all per-unit strings, not only the named flags.
        prefs.edit().clear().apply();
    }


    private static SharedPreferences getPreferences(Context context){
        return context.getSharedPreferences(SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private LocalSettings(){
    }
}
