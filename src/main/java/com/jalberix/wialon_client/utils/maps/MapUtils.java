/*
 * Picks the server SDK URL and converts screen density into the tile renderer's density level.
 */
package com.jalberix.wialon_client.utils.maps;

import android.app.Activity;

import com.jalberix.wialon_client.BuildConfig;

public class MapUtils {
    public static String getServerSdkUrl(final Activity activity, String defaultUrl) {
        // Priority is the intent's "qa_url" extra, then the build-time SDK_URL, then the caller's
        // default.
        if (activity.getIntent() != null && activity.getIntent().getStringExtra("qa_url") != null) {
            return activity.getIntent().getStringExtra("qa_url");
        } else if (BuildConfig.SDK_URL != null) {
            return BuildConfig.SDK_URL;
        } else {
            return defaultUrl;
        }
    }

    // Maps a screen density factor to the tile renderer's density level (1..5).
    public static int getDensityConstant(float density) {
        // Each bound is inclusive: 1.5 gives 2 and 2.625 gives 4.
        if (density <= 1) {
            return 1;
        } else {
            if (density <= 1.5) {
                return 2;
            } else {
                if (density <= 2) {
                    return 3;
                } else {
                    if (density <= 3) {
                        return 4;
                    } else {
                        if (density <= 4) {
                            return 5;
                        } else {
                            // Densities above 4 fall back to level 1, the same as the lowest.
                            return 1;
                        }
                    }
                }
            }
        }
    }
}
