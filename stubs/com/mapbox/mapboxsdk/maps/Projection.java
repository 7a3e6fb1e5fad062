// Stand-in for the Mapbox SDK's Projection: north-up Web Mercator (512 dp world at zoom 0) around the camera target.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {
    private final double mZoom;
    private final double mWorld;
    private final double mCenterX;
    private final double mCenterY;
    private final double mScreenX;
    private final double mScreenY;
    private final float mWidth;
    private final float mHeight;

    /**
     * Only the camera's target and zoom are read, so bearing and tilt are ignored, whereas the
     * SDK's projection turns and tilts with the camera.
     */
    Projection(CameraPosition camera, float width, float height, int[] padding, float density) {
        mZoom = camera.zoom;
        mWorld = 512 * density * Math.pow(2, camera.zoom);
        mCenterX = mercatorX(camera.target.getLongitude()) * mWorld;
        mCenterY = mercatorY(camera.target.getLatitude()) * mWorld;
        // The target is drawn at the centre of the view less its padding.
        mScreenX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
        mScreenY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
        mWidth = width;
        mHeight = height;
    }

    public PointF toScreenLocation(LatLng location) {
        return new PointF((float) (mercatorX(location.getLongitude()) * mWorld - mCenterX + mScreenX),
                (float) (mercatorY(location.getLatitude()) * mWorld - mCenterY + mScreenY));
    }

    public LatLng fromScreenLocation(PointF point) {
        double x = (point.x - mScreenX + mCenterX) / mWorld;
        double y = (point.y - mScreenY + mCenterY) / mWorld;
        return new LatLng(90 - 360 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI, x * 360 - 180);
    }

    /**
     * Only latLngBounds is filled in here; the SDK's VisibleRegion also gives the four corner
     * points.
     */
    public VisibleRegion getVisibleRegion() {
        LatLng ne = fromScreenLocation(new PointF(mWidth, 0));
        LatLng sw = fromScreenLocation(new PointF(0, mHeight));
        return new VisibleRegion(LatLngBounds.from(ne.getLatitude(), ne.getLongitude(), sw.getLatitude(), sw.getLongitude()));
    }

    /** The zoom at which distances on screen are {@code scale} times what they are now. */
    public double calculateZoom(float scale) {
        return mZoom + Math.log(scale) / Math.log(2);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
