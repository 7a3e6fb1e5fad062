// Stand-in for the Mapbox SDK's Annotation: something on a map that can be removed from it.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public abstract class Annotation {
    private MapboxMap mMapboxMap;

    public void setMapboxMap(MapboxMap mapboxMap) {
        mMapboxMap = mapboxMap;
    }

    public void remove() {
        if (mMapboxMap != null)
            mMapboxMap.removeAnnotation(this);
        mMapboxMap = null;
    }
}
