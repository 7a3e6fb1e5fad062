// Stand-in for the tracking server SDK's geocoding helpers: reverse geocoding on the server with
// the current geocoding settings.
package com.wialon.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

public class Gis {
    public static class GeocodingParams {
        public int flags;
        public double city_radius;
        public double dist_from_unit;
    }

    public static GeocodingParams geocodingParams = new GeocodingParams();

    /** Packs five address detail levels into one flag int, four bits each. */
    public static int getLevelFlags(int level1, int level2, int level3, int level4, int level5) {
        return level1 | level2 << 4 | level3 << 8 | level4 << 12 | level5 << 16;
    }

    /** coordsJson is an array of {lat, lon}; h gets an array of address strings in that order. */
    public static void getLocations(String coordsJson, ResponseHandler h) {
        JsonObject p = new JsonObject();
        p.add("coords", JsonParser.parseString(coordsJson));
        p.addProperty("flags", geocodingParams.flags);
        p.addProperty("city_radius", geocodingParams.city_radius);
        p.addProperty("dist_from_unit", geocodingParams.dist_from_unit);
        RemoteHttpClient.getInstance().remoteCall("gis/get_locations", p, h);
    }
}
