// Stand-in for the Mapbox SDK's Polyline: keeps its points, colour and width.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Points, colour and width are fixed at creation here, while the SDK's Polyline can change them
 * later.
 */
public final class Polyline extends Annotation {
    private final List<LatLng> mPoints;
    private final int mColor;
    private final float mWidth;

    Polyline(List<LatLng> points, int color, float width) {
        mPoints = new ArrayList<>(points);
        mColor = color;
        mWidth = width;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public int getColor() {
        return mColor;
    }

    public float getWidth() {
        return mWidth;
    }
}
