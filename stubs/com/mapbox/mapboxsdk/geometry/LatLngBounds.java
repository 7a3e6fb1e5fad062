// Stand-in for the Mapbox SDK's LatLngBounds: a north/east/south/west box built from at least two points.
package com.mapbox.mapboxsdk.geometry;

import com.mapbox.mapboxsdk.exceptions.InvalidLatLngBoundsException;

/**
 * There is no equals, contains or union here, unlike the SDK's LatLngBounds, so two boxes with the
 * same edges compare unequal.
 */
public class LatLngBounds {
    private final double mLatNorth;
    private final double mLonEast;
    private final double mLatSouth;
    private final double mLonWest;

    private LatLngBounds(double northLatitude, double eastLongitude, double southLatitude, double westLongitude) {
        mLatNorth = northLatitude;
        mLonEast = eastLongitude;
        mLatSouth = southLatitude;
        mLonWest = westLongitude;
    }

    public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
        return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
    }

    public LatLng getCenter() {
        return new LatLng((mLatNorth + mLatSouth) / 2, (mLonEast + mLonWest) / 2);
    }

    public double getLatNorth() {
        return mLatNorth;
    }

    public double getLatSouth() {
        return mLatSouth;
    }

    public double getLonEast() {
        return mLonEast;
    }

    public double getLonWest() {
        return mLonWest;
    }

    /** The north-east and the south-west corner. */
    public LatLng[] toLatLngs() {
        return new LatLng[]{new LatLng(mLatNorth, mLonEast), new LatLng(mLatSouth, mLonWest)};
    }

    public static final class Builder {
        private int mCount;
        private double mNorth = Double.NEGATIVE_INFINITY;
        private double mEast = Double.NEGATIVE_INFINITY;
        private double mSouth = Double.POSITIVE_INFINITY;
        private double mWest = Double.POSITIVE_INFINITY;

        public Builder include(LatLng latLng) {
            mCount++;
            mNorth = Math.max(mNorth, latLng.getLatitude());
            mSouth = Math.min(mSouth, latLng.getLatitude());
            mEast = Math.max(mEast, latLng.getLongitude());
            mWest = Math.min(mWest, latLng.getLongitude());
            return this;
        }

        public LatLngBounds build() {
            if (mCount < 2)
                throw new InvalidLatLngBoundsException(mCount);
            return new LatLngBounds(mNorth, mEast, mSouth, mWest);
        }
    }
}
