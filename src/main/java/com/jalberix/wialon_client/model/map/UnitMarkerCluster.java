/*
 * Groups one or more UnitMarker objects at one map spot and decides what to draw for them. With
 * exactly one member, it passes options, marker and position through to that UnitMarker; with
 * more, it builds a centred count icon from a raw bitmap and keeps its own Marker. getLatLng, and
 * the group options that use it, read the first member, so the list must not be empty when they
 * are called.
 */
package com.jalberix.wialon_client.model.map;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Assistance facility that helps to coordinate the Marker and corresponding MarkerOptions realization.
 */
public class UnitMarkerCluster {

    private Bitmap mRawClusterBitmap;
    private float mDensity;
    /**
     * Members in insertion order. The first entry supplies the cluster position.
     */
    private List<UnitMarker> mMarkersInsideCluster = new ArrayList<>();
    private Marker mClusterMarker;

    public UnitMarkerCluster(Bitmap rawBitmap, float density) {
        mRawClusterBitmap = rawBitmap;
        mDensity = density;
    }

    public UnitMarkerCluster(UnitMarker unitMarker, Bitmap rawBitmap, float density) {
        this(rawBitmap, density);
        mMarkersInsideCluster.add(unitMarker);
    }

    /**
     * True only for exactly one member. An empty cluster is not single and takes the group path.
     */
    public boolean isSingle(){
        return (mMarkersInsideCluster != null && mMarkersInsideCluster.size() == 1);
    }

    public void addMarkerInsideCluster(UnitMarker unitMarker){
        mMarkersInsideCluster.add(unitMarker);
    }

    public void removeMarkerFromCluster(UnitMarker unitMarker){
        mMarkersInsideCluster.remove(unitMarker);
    }

    public MarkerOptions getMarkerOptions(Context ctx) {
        if (isSingle()){
            return mMarkersInsideCluster.get(0).getMarkerOptions(ctx);
        }else{
            // Example: three members give an icon labelled "3", drawn with the screen density and
            // the group-count background colour from resources.
            return new MarkerOptions()
                    .position(getLatLng())
                    .anchor(0.5F, 0.5F)
                    .icon(BitmapDescriptorFactory
                            .fromBitmap(BitmapUtils.markerClusterBitmap(mRawClusterBitmap,
                                    String.valueOf(mMarkersInsideCluster.size()),
                                    mDensity,
                                    ctx.getResources().getColor(R.color.map_units_group_count_bg))));
        }
    }

    public LatLng getLatLng(){
        return mMarkersInsideCluster.get(0).getLatLng();
    }

    /**
     * Who owns the marker depends on membership at call time. If a single member took it and a
     * second member is added later, getMarker returns mClusterMarker, which is still null.
     */
    public void setClusterMarker(Marker marker){
        if (isSingle()){
            mMarkersInsideCluster.get(0).setMarker(marker);
        }else{
            mClusterMarker = marker;
        }
    }

    public UnitMarker getUnitMarker() {
        if (isSingle()){
            return mMarkersInsideCluster.get(0);
        }else{
            return null;
        }
    }

    public List<UnitMarker> getUnitMarkers(){
        // Returns the live list, so the caller's changes alter the cluster directly.
        return mMarkersInsideCluster;
    }

    public Marker getMarker() {
        if (isSingle()){
            return mMarkersInsideCluster.get(0).getMarker();
        } else {
            return mClusterMarker;
        }
    }

    /**
     * Removes the group marker and every member's markers, whichever object held them. The member
     * list itself is kept.
     */
    public void remove() {
        if (mClusterMarker != null){
            mClusterMarker.remove();
            mClusterMarker = null;
        }

        for (UnitMarker m : mMarkersInsideCluster){
            m.remove();
        }
    }


}
