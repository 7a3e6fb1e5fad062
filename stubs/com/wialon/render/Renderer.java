// Stand-in for the tracking server SDK's map renderer: makes the geofence layer on the server and
// builds the URLs of its tiles.
package com.wialon.render;

import com.google.gson.JsonObject;
import com.wialon.core.Session;
import com.wialon.extra.ZonesSpec;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.LayerResponseHandler;
import com.wialon.remote.handlers.ResponseHandler;

public class Renderer {
    public enum zonesFlag {
        renderLabels(1);

        private final int mValue;

        zonesFlag(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    private volatile String mLayerName;

    /** Tiles are drawn with the user's settings on the server, so nothing is sent. */
    public void setLocale(int tzOffset, String lang, int densityLevel, ResponseHandler h) {
        h.onSuccess("{}");
    }

    public void createZonesLayer(final String name, ZonesSpec[] specs, int flags, final LayerResponseHandler h) {
        JsonObject p = new JsonObject();
        p.addProperty("layerName", name);
        p.add("zones", Session.getInstance().getGson().toJsonTree(specs));
        p.addProperty("flags", flags);
        RemoteHttpClient.getInstance().remoteCall("render/create_zones_layer", p, new ResponseHandler(h) {
            @Override
            public void onSuccess(String response) {
                mLayerName = name;
                h.onSuccessLayer(new Layer(name));
            }
        });
    }

    public String getTileUrl(int x, int y, int zoom) {
        Session s = Session.getInstance();
        return s.getBaseGisUrl(Session.GisType.RENDER) + "/render/tile/" + x + "_" + y + "_" + zoom + "/"
                + mLayerName + ".png?sid=" + s.getId();
    }
}
