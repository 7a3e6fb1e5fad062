// Stand-in for the Mapbox SDK's UiSettings: keeps which built-in controls are on (draws none) and answers the map view size.
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {
    private final MapView mMapView;
    private boolean mCompassEnabled = true;
    private boolean mZoomControlsEnabled;
    private boolean mLogoEnabled = true;
    private boolean mAttributionEnabled = true;

    UiSettings(MapView mapView) {
        mMapView = mapView;
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return mCompassEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return mZoomControlsEnabled;
    }

    public void setLogoEnabled(boolean enabled) {
        mLogoEnabled = enabled;
    }

    public boolean isLogoEnabled() {
        return mLogoEnabled;
    }

    public void setAttributionEnabled(boolean enabled) {
        mAttributionEnabled = enabled;
    }

    public boolean isAttributionEnabled() {
        return mAttributionEnabled;
    }

    /** The map view's width in px, or the display's before the view is laid out. */
    public float getWidth() {
        return mMapView.getWidth() > 0 ? mMapView.getWidth() : mMapView.getResources().getDisplayMetrics().widthPixels;
    }

    public float getHeight() {
        return mMapView.getHeight() > 0 ? mMapView.getHeight() : mMapView.getResources().getDisplayMetrics().heightPixels;
    }
}
