// Stand-in for the Mapbox SDK's CameraPosition: target, zoom, bearing and tilt as plain values.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * There is no equals or hashCode here, so two equal-valued positions compare unequal, unlike the
 * SDK's CameraPosition.
 */
public final class CameraPosition {
    public final LatLng target;
    public final double zoom;
    public final double bearing;
    public final double tilt;

    CameraPosition(LatLng target, double zoom, double tilt, double bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static final class Builder {
        private LatLng mTarget = new LatLng(0, 0);
        private double mZoom;
        private double mBearing;
        private double mTilt;

        public Builder() {
        }

        public Builder(CameraPosition previous) {
            mTarget = previous.target;
            mZoom = previous.zoom;
            mBearing = previous.bearing;
            mTilt = previous.tilt;
        }

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder zoom(double zoom) {
            mZoom = zoom;
            return this;
        }

        /**
         * The bearing is stored as given; the SDK's builder wraps it into 0 to 360.
         */
        public Builder bearing(double bearing) {
            mBearing = bearing;
            return this;
        }

        public Builder tilt(double tilt) {
            mTilt = tilt;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(mTarget, mZoom, mTilt, mBearing);
        }
    }

    @Override
    public String toString() {
        return "Target: " + target + ", Zoom:" + zoom + ", Bearing:" + bearing + ", Tilt:" + tilt;
    }
}
