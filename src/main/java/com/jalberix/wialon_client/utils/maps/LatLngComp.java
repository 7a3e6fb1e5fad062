/*
 * Collects decoded coordinates while tracking their bounding box, then hands them out as point
 * lists for either the Mapbox or the Google Maps library. Each addLatLng both appends a point and
 * widens the running minimum and maximum.
 */
package com.jalberix.wialon_client.utils.maps;

import java.util.ArrayList;
import java.util.List;

public class LatLngComp{
    private List<LatLng> mList;

    /**
     * Bounds stay null until the first point is added, so the getters return null for an empty
     * collection.
     */
    private Double mMinLat, mMaxLat;
    private Double mMinLon, mMaxLon;

    public Double getMinLat() {
        return mMinLat;
    }

    public Double getMinLon() {
        return mMinLon;
    }

    public Double getMaxLat() {
        return mMaxLat;
    }

    public Double getMaxLon() {
        return mMaxLon;
    }

    private static class LatLng {
        private Double lat;
        private Double lon;

        public LatLng(Double lat, Double lon) {
            this.lat = lat;
            this.lon = lon;
        }
    }

    public LatLngComp() {
        mList = new ArrayList<>();
    }

    public void addLatLng(double lat, double lon){
        if (mMinLat == null) {
            // The first point seeds all four bounds; later points only widen them.
            mMinLat = mMaxLat = lat;
            mMinLon = mMaxLon = lon;
        } else {
            mMinLat = Math.min(mMinLat, lat);
            mMaxLat = Math.max(mMaxLat, lat);
            mMinLon = Math.min(mMinLon, lon);
            mMaxLon = Math.max(mMaxLon, lon);
        }
        mList.add(new LatLng(lat, lon));
    }

    public int size(){
        return mList.size();
    }

    /**
     * Builds a new list on each call, in insertion order.
     */
    public List<com.mapbox.mapboxsdk.geometry.LatLng> getMapboxList(){
        List<com.mapbox.mapboxsdk.geometry.LatLng> res = new ArrayList<>();
        for(LatLng it: mList){
            res.add(new com.mapbox.mapboxsdk.geometry.LatLng(it.lat, it.lon));
        }
        return res;
    }

    public List<com.google.android.gms.maps.model.LatLng> getGoogleList(){
        List<com.google.android.gms.maps.model.LatLng> res = new ArrayList<>();
        for(LatLng it: mList){
            res.add(new com.google.android.gms.maps.model.LatLng(it.lat, it.lon));
        }
        return res;
    }
}
