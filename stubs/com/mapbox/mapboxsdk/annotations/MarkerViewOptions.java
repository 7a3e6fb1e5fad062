// Stand-in for the Mapbox SDK's MarkerViewOptions: position, icon, anchor and flatness of a new marker view.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class MarkerViewOptions {
    private LatLng mPosition;
    private Icon mIcon;
    private float mAnchorU = 0.5f;
    private float mAnchorV = 1f;
    private boolean mFlat;

    public MarkerViewOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerViewOptions icon(Icon icon) {
        mIcon = icon;
        return this;
    }

    public MarkerViewOptions anchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        return this;
    }

    public MarkerViewOptions flat(boolean flat) {
        mFlat = flat;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    /**
     * A null position gives a marker view here; the SDK's getMarker throws
     * InvalidMarkerPositionException instead.
     */
    public MarkerView getMarker() {
        MarkerView marker = new MarkerView(mPosition, mIcon, mAnchorU, mAnchorV);
        marker.setFlat(mFlat);
        return marker;
    }
}
