/*
 * Groups unit markers that share a map spot into one entry, which shows either the lone unit's own
 * marker or a combined icon labelled with the member count. getMarkerOptions builds the options,
 * and setClusterMarker takes the resulting MarkerView, storing it on the single unit or on the
 * cluster depending on isSingle; getMarker reads it back the same way. The position always comes
 * from the first member, so a cluster needs at least one marker before its position or options are
 * requested. remove clears the cluster's own marker first and then each member's.
 */
package com.jalberix.wialon_client.ui.fragments.mapbox;

import android.content.Context;
import android.graphics.Bitmap;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.utils.BitmapUtils;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class UnitMarkerCluster {
    private List<UnitMarker> mMarkersInsideCluster = new ArrayList<UnitMarker>();
    private Marker mClusterMarker;
    private Bitmap mRawClusterBitmap;
    private float mDensity;

    public UnitMarkerCluster(Bitmap rawClusterBitmap, float density) {
        mRawClusterBitmap = rawClusterBitmap;
        mDensity = density;
    }

    public UnitMarkerCluster(UnitMarker unitMarker, Bitmap rawClusterBitmap, float density) {
        this(rawClusterBitmap, density);
        mMarkersInsideCluster.add(unitMarker);
    }

    public boolean isSingle() {
        // True only for exactly one member. An empty cluster counts as not single, and getLatLng
        // needs at least one member.
        return mMarkersInsideCluster != null && mMarkersInsideCluster.size() == 1;
    }

    public void addMarkerInsideCluster(UnitMarker unitMarker) {
        mMarkersInsideCluster.add(unitMarker);
    }

    public void removeMarkerFromCluster(UnitMarker unitMarker) {
        mMarkersInsideCluster.remove(unitMarker);
    }

    public MarkerViewOptions getMarkerOptions(Context context) {
        if (isSingle()) {
            return mMarkersInsideCluster.get(0).getMarkerOptions(context);
        } else {
            // The badge is centred on the first member's position and labelled with the member
            // count; for example, three units draw "3".
            MarkerViewOptions markerOptions = new MarkerViewOptions()
                    .position(getLatLng())
                    .anchor(0.5f, 0.5f)
                    .icon(IconFactory.getInstance(context).fromBitmap(BitmapUtils.markerClusterBitmap(mRawClusterBitmap,
                            String.valueOf(mMarkersInsideCluster.size()), mDensity, context.getResources().getColor(
                                    R.color.map_units_group_count_bg))));

            return markerOptions;
        }
    }

    public LatLng getLatLng() {
        return mMarkersInsideCluster.get(0).getLatLng();
    }

    public void setClusterMarker(MarkerView clusterMarker) {
        if (isSingle()) {
            mMarkersInsideCluster.get(0).setMarker(clusterMarker);
        } else {
            this.mClusterMarker = clusterMarker;
        }
    }

    public UnitMarker getUnitMarker() {
        return isSingle() ? mMarkersInsideCluster.get(0) : null;
    }

    public List<UnitMarker> getUnitMarkers() {
        return mMarkersInsideCluster;
    }

    public Marker getMarker() {
        if (isSingle()) {
            return mMarkersInsideCluster.get(0).getMarker();
        } else {
            return mClusterMarker;
        }
    }

    /**
     * mClusterMarker is nulled so a second call does not remove it again. Members are removed even
     * when the cluster is single, because then the map marker lives on the unit itself.
     */
    public void remove() {
        if (mClusterMarker != null) {
            mClusterMarker.remove();
            mClusterMarker = null;
        }

        for (UnitMarker unitMarker : mMarkersInsideCluster) {
            unitMarker.remove();
        }
    }
}
