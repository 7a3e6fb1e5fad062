// Stand-in for the Mapbox SDK's CameraUpdateFactory: camera moves computed in Web-Mercator zoom.
package com.mapbox.mapboxsdk.camera;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return map -> position;
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return map -> new CameraPosition.Builder(map.getCameraPosition()).target(latLng).build();
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final double zoom) {
        return map -> new CameraPosition.Builder(map.getCameraPosition()).target(latLng).zoom(zoom).build();
    }

    /** Fits the bounds into the map view less its padding and {@code padding} px on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return map -> {
            int[] p = map.getPadding();
            float width = map.getUiSettings().getWidth() - p[0] - p[2] - 2 * padding;
            float height = map.getUiSettings().getHeight() - p[1] - p[3] - 2 * padding;
            // Corners on screen at the current zoom; the zoom then changes by log2 of the scale that fits them.
            Projection projection = map.getProjection();
            PointF ne = projection.toScreenLocation(bounds.toLatLngs()[0]);
            PointF sw = projection.toScreenLocation(bounds.toLatLngs()[1]);
            double scale = Math.min(width / (ne.x - sw.x), height / (sw.y - ne.y));
            double zoom = scale > 0 ? projection.calculateZoom((float) scale) : map.getMinZoomLevel();
            LatLng center = projection.fromScreenLocation(new PointF((ne.x + sw.x) / 2, (ne.y + sw.y) / 2));
            return new CameraPosition.Builder(map.getCameraPosition()).target(center).zoom(zoom).build();
        };
    }
}
