/*
 * Two Android helpers. isCharging reads the sticky battery broadcast. showMap opens a coordinate
 * in a map app chosen by the user: it builds one view intent per app that handles a geo: URI, plus
 * a route intent for Yandex Navigator when that app is installed, and shows them all in a single
 * chooser.
 */
package com.jalberix.wialon_client.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Utils {
    /**
     * Registering a null receiver just returns the last sticky battery intent. Only AC and USB
     * power count as charging, so any other plugged value, or the -1 default, gives false.
     */
    public static boolean isCharging(Context context) {
        Intent batteryStateIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryStateIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return status == BatteryManager.BATTERY_PLUGGED_AC
                || status == BatteryManager.BATTERY_PLUGGED_USB;
    }

    public static void showMap(Context context, double latitude, double longitude,int zoom) {
        List<Intent> intents = new ArrayList<>();
        // The geo URI carries the zoom level. For example, 55.7, 37.6 and zoom 15 give
        // "geo:55.7,37.6?z=15".
        Uri uri = Uri.parse("geo:" + latitude + ',' + longitude + "?z=" + zoom);
        Intent browseIntent = new Intent(Intent.ACTION_VIEW);
        browseIntent.setData(uri);
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(
                browseIntent, 0);
        if (!resolveInfoList.isEmpty()) {
            for (ResolveInfo info : resolveInfoList) {
                String packageName = info.activityInfo.packageName;
                Intent mapIntent = new Intent(Intent.ACTION_VIEW);
                // Google Maps is given a google.navigation URI instead, so it starts turn-by-turn
                // navigation rather than just showing the point.
                if (TextUtils.equals(packageName, "com.google.android.apps.maps")) {
                    mapIntent.setData(Uri.parse("google.navigation:q=" + latitude + ',' + longitude));
                } else {
                    mapIntent.setData(uri);
                }
                mapIntent.setPackage(packageName);
                intents.add(mapIntent);
            }
        }
        Intent mapIntent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
        mapIntent.setPackage("ru.yandex.yandexnavi");
        // Проверяем, установлен ли Яндекс.Навигатор
        if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
            mapIntent.putExtra("lat_to", latitude);
            mapIntent.putExtra("lon_to", longitude);
            intents.add(mapIntent);
        }
        if (intents.size() > 0) {
            // The last intent becomes the chooser's main target and the rest are passed as initial
            // intents, so each app appears once. If no app can handle either intent, nothing is
            // started.
            Intent chooseIntent = Intent.createChooser(intents.remove(intents.size()-1), "");
            if (intents.size()>0) {
                chooseIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Intent[intents.size()]));
            }
            context.startActivity(chooseIntent);
        }

    }
}
