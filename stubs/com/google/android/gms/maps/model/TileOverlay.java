// Stand-in for Google Maps' TileOverlay (play-services-maps): keeps its provider and z-index; draws no tiles.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class TileOverlay {
    private final GoogleMap mMap;
    private final TileProvider mTileProvider;
    private final float mZIndex;

    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        mMap = map;
        mTileProvider = options.mTileProvider;
        mZIndex = options.mZIndex;
    }

    public void remove() {
        mMap.removeTileOverlay(this);
    }

    public TileProvider getTileProvider() {
        return mTileProvider;
    }

    public float getZIndex() {
        return mZIndex;
    }
}
