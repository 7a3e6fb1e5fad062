// Stand-in for the Mapbox SDK's PolylineOptions: points, colour and width of a new polyline.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> mPoints = new ArrayList<>();
    private int mColor = 0xff000000;
    private float mWidth = 10;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points)
            mPoints.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    /**
     * Each call builds a new Polyline, unlike Mapbox, which returns one kept polyline.
     */
    public Polyline getPolyline() {
        return new Polyline(mPoints, mColor, mWidth);
    }
}
