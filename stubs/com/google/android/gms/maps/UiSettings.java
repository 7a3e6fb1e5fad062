// Stand-in for Google Maps' UiSettings (play-services-maps): keeps which built-in controls are on; draws none.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mCompassEnabled = true;
    private boolean mZoomControlsEnabled;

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
}
