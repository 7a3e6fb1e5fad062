// Stand-in for the Mapbox SDK's Mapbox: keeps the access token; nothing is loaded or contacted.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox sInstance;

    private final String mAccessToken;

    private Mapbox(String accessToken) {
        mAccessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (sInstance == null)
            sInstance = new Mapbox(accessToken);
        return sInstance;
    }

    public static synchronized String getAccessToken() {
        return sInstance == null ? null : sInstance.mAccessToken;
    }
}
