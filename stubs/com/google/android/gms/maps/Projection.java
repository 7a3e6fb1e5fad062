// Stand-in for Google Maps' Projection (play-services-maps): north-up Web Mercator around the camera target at the map view size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double mWorld;
    private final double mCenterX;
    private final double mCenterY;
    private final double mScreenX;
    private final double mScreenY;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        mWorld = 256 * density * Math.pow(2, camera.zoom);
        mCenterX = mercatorX(camera.target.longitude) * mWorld;
        mCenterY = mercatorY(camera.target.latitude) * mWorld;
        // The target is drawn at the centre of the view less its padding.
        mScreenX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
        mScreenY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
        mWidth = width;
        mHeight = height;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(mercatorX(location.longitude) * mWorld - mCenterX + mScreenX),
                (int) Math.round(mercatorY(location.latitude) * mWorld - mCenterY + mScreenY));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(latitude((point.y - mScreenY + mCenterY) / mWorld), longitude((point.x - mScreenX + mCenterX) / mWorld));
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, mHeight)), fromScreenLocation(new Point(mWidth, 0))));
    }

    /** Longitude as a fraction of the world width, 0 at 180°W. */
    static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world height, 0 at the north edge. */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return 90 - 360 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
    }
}
