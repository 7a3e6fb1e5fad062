// Stand-in for the Mapbox SDK's MarkerView: a marker drawn as a view, with anchor, rotation and flatness kept as data.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerView extends Marker {
    private float mRotation;
    private boolean mFlat;

    MarkerView(LatLng position, Icon icon, float anchorU, float anchorV) {
        super(position, icon, anchorU, anchorV);
    }

    public void setAnchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setFlat(boolean flat) {
        mFlat = flat;
    }

    public boolean isFlat() {
        return mFlat;
    }
}
