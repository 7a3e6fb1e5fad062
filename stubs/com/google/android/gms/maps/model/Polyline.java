// Stand-in for Google Maps' Polyline (play-services-maps): keeps its points, colour, width, z-index and visibility.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Colour and width stay as created, because this class has no setColor or setWidth, which the real
 * class offers.
 */
public final class Polyline {
    private final GoogleMap mMap;
    private List<LatLng> mPoints;
    private int mColor;
    private float mWidth;
    private float mZIndex;
    private boolean mVisible = true;

    public Polyline(GoogleMap map, PolylineOptions options) {
        mMap = map;
        mPoints = new ArrayList<>(options.mPoints);
        mColor = options.mColor;
        mWidth = options.mWidth;
        mZIndex = options.mZIndex;
    }

    public void remove() {
        mMap.removePolyline(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public int getColor() {
        return mColor;
    }

    public float getWidth() {
        return mWidth;
    }
}
