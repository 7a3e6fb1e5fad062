// Stand-in for Google Maps' UrlTileProvider (play-services-maps): asks the subclass for a tile URL but downloads nothing.
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {
    private final int mWidth;
    private final int mHeight;

    public UrlTileProvider(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);

    /**
     * NO_TILE where the subclass has no URL; otherwise null, the answer for a tile that could not
     * be downloaded now, since this stand-in fetches nothing.
     */
    @Override
    public final Tile getTile(int x, int y, int zoom) {
        return getTileUrl(x, y, zoom) == null ? NO_TILE : null;
    }
}
