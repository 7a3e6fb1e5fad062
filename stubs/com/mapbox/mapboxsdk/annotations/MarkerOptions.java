// Stand-in for the Mapbox SDK's MarkerOptions: position and icon of a new marker.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class MarkerOptions {
    LatLng mPosition;
    Icon mIcon;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(Icon icon) {
        mIcon = icon;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public Marker getMarker() {
        return new Marker(mPosition, mIcon, 0.5f, 1f);
    }
}
