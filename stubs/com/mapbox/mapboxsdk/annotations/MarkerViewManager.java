// Stand-in for the Mapbox SDK's MarkerViewManager: holds the listener that marker-view clicks reach.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public class MarkerViewManager {
    private MapboxMap.OnMarkerViewClickListener mOnMarkerViewClickListener;

    public void setOnMarkerViewClickListener(MapboxMap.OnMarkerViewClickListener listener) {
        mOnMarkerViewClickListener = listener;
    }

    public MapboxMap.OnMarkerViewClickListener getOnMarkerViewClickListener() {
        return mOnMarkerViewClickListener;
    }
}
