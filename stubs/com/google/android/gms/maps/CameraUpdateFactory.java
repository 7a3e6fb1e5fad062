// Stand-in for Google Maps' CameraUpdateFactory (play-services-maps): camera moves computed in Web-Mercator zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(map -> position);
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(map -> {
            CameraPosition cp = map.getCameraPosition();
            return new CameraPosition(latLng, cp.zoom, cp.tilt, cp.bearing);
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(map -> {
            CameraPosition cp = map.getCameraPosition();
            return new CameraPosition(latLng, zoom, cp.tilt, cp.bearing);
        });
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1);
    }

    private static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate(map -> {
            CameraPosition cp = map.getCameraPosition();
            return new CameraPosition(cp.target, cp.zoom + amount, cp.tilt, cp.bearing);
        });
    }

    /** Fits the bounds into the map view less its padding and {@code padding} px on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(map -> {
            int[] p = map.getPadding();
            return fit(map, bounds, map.getWidth() - p[0] - p[2], map.getHeight() - p[1] - p[3], padding);
        });
    }

    /** Fits the bounds into a width x height px box less {@code padding} px on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate(map -> fit(map, bounds, width, height, padding));
    }

    private static CameraPosition fit(GoogleMap map, LatLngBounds bounds, int width, int height, int padding) {
        double west = Projection.mercatorX(bounds.southwest.longitude);
        double east = Projection.mercatorX(bounds.northeast.longitude);
        double north = Projection.mercatorY(bounds.northeast.latitude);
        double south = Projection.mercatorY(bounds.southwest.latitude);
        LatLng center = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
        // Pixels per world unit that fit each side; the world is 256 dp wide at zoom 0.
        double tile = 256 * map.getDensity();
        double scale = Math.min((width - 2 * padding) / ((east - west) * tile), (height - 2 * padding) / ((south - north) * tile));
        float zoom = scale > 0 ? (float) (Math.log(scale) / Math.log(2)) : map.getMinZoomLevel();
        CameraPosition cp = map.getCameraPosition();
        return new CameraPosition(center, zoom, cp.tilt, cp.bearing);
    }
}
