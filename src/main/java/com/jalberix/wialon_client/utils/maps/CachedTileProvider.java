package com.jalberix.wialon_client.utils.maps;

import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.jalberix.wialon_client.utils.cache.DiskLruCache;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Serves tiles from the disk cache under "<keyPrefix>_<zoom>_<x>_<y>" and asks the wrapped provider
 * only for the missing ones, which are then stored. An entry holds three values: width, height and
 * the image bytes. NO_TILE and null (tile not available now) from the wrapped provider are passed
 * on and not stored. A cache that fails (or was closed) leaves the wrapped provider in charge.
 */
public class CachedTileProvider implements TileProvider {
    private static final String TAG = "CachedTileProvider";

    private final String mKeyPrefix;
    private final TileProvider mTileProvider;
    private final DiskLruCache mCache;

    public CachedTileProvider(String keyPrefix, TileProvider tileProvider, DiskLruCache cache) {
        mKeyPrefix = keyPrefix;
        mTileProvider = tileProvider;
        mCache = cache;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        String key = mKeyPrefix + "_" + zoom + "_" + x + "_" + y;
        try {
            byte[][] values = mCache.get(key);
            if (values != null) {
                return new Tile(ByteBuffer.wrap(values[0]).getInt(), ByteBuffer.wrap(values[1]).getInt(), values[2]);
            }
        } catch (IOException e) {
            Log.w(TAG, "Couldn't read tile " + key, e);
        }

        Tile tile = mTileProvider.getTile(x, y, zoom);
        if (tile == null || tile == NO_TILE || tile.data == null) {
            return tile;
        }
        try {
            mCache.put(key, ByteBuffer.allocate(4).putInt(tile.width).array(),
                    ByteBuffer.allocate(4).putInt(tile.height).array(), tile.data);
        } catch (IOException e) {
            Log.w(TAG, "Couldn't store tile " + key, e);
        }
        return tile;
    }
}
