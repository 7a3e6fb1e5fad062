/*
 * Supplies Google Maps tile providers that turn tile coordinates into image URLs for four sources,
 * plus helpers that open or wipe an on-disk tile cache. Each provider extends UrlTileProvider, so
 * the map asks it for one URL per (x, y, zoom) and fetches the image itself. Two providers read
 * their addresses from the Session singleton, and clearDiskCache goes through openDiskCache, so
 * both use the same directory and size limit.
 */
package com.jalberix.wialon_client.utils.maps;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.UrlTileProvider;
import com.jalberix.wialon_client.utils.cache.DiskLruCache;
import com.wialon.core.Session;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class GoogleMapUtils {
    /**
     * Caps the tile cache at 100 MiB, that is 104,857,600 bytes.
     */
    private static final int MAX_DISK_CACHE_BYTES = 100 * 1024 * 1024;
    public static class GeofencesTileProvider extends UrlTileProvider {

        public GeofencesTileProvider(int size) {
            super(size, size);
        }

        @Override
        public URL getTileUrl(int x, int y, int zoom) {
            // The session's renderer builds the whole URL, so this provider sets no zoom limit of
            // its own.
            String mapUrl = Session.getInstance().getRenderer().getTileUrl(x, y, zoom);
            URL url;
            try {
                url = new URL(mapUrl);
            } catch (MalformedURLException e) {
                // A bad URL becomes an unchecked AssertionError rather than a null tile.
                throw new AssertionError(e);
            }
            return url;
        }
    }

    public static class JalberixMapsTileProvider extends UrlTileProvider {
        private String mapUrl;
        public JalberixMapsTileProvider(int size, int densityDpi) {
            super(size, size);
            // The template is built once, with the render base URL, current user id and density
            // taken at construction; only the three %d slots are filled per tile.
            mapUrl = Session.getInstance().getBaseGisUrl(Session.GisType.RENDER)+"/gis_render/%d_%d_%d/"+Session.getInstance().getCurrUser().getId()+"/tile.png?density="+densityDpi;
            if(Session.getInstance().isInternalGis()){
                // The session id is appended only when the session reports an internal GIS.
                mapUrl+="&sid="+Session.getInstance().getId();
            }
        }
        @Override
        public URL getTileUrl(int x, int y, int zoom) {
            if(zoom>18){
                // Null tells the map there is no tile here, so zooms above 18 show nothing from
                // this source.
                return null;
            }
            // The renderer counts zoom down from 17: map zoom 10 becomes 7, and zoom 18 becomes
            // -1.
            String mapUrl = String.format(Locale.US,this.mapUrl, x, y, 17 - zoom);
            URL url;
            try {
                url = new URL(mapUrl);
            } catch (MalformedURLException e) {
                throw new AssertionError(e);
            }
            return url;
        }
    }
    public static class OpenStreetMapsTileProvider extends UrlTileProvider {
        private final String mapUrl;
        public OpenStreetMapsTileProvider(int size) {
            super(size, size);
            mapUrl = "http://a.tile.openstreetmap.org/%d/%d/%d.png";
        }
        @Override
        public URL getTileUrl(int x, int y, int zoom) {
            if(zoom>18){
                return null;
            }
            // Order is zoom, x, y to match the template's path.
            String mapUrl = String.format(Locale.US, this.mapUrl, zoom, x, y);
            URL url;
            try {
                url = new URL(mapUrl);
            } catch (MalformedURLException e) {
                throw new AssertionError(e);
            }
            return url;
        }
    }
    public static class MapBoxTileProvider extends UrlTileProvider {
        private static String URL = "https://api.mapbox.com/v4/%s/%d/%d/%d@2x.png?access_token=%s";
        private String mMapId, mToken;

        /**
         * @param mapId - MapBox Map Id
         * @param token - MapBox Access Token
         */
        public MapBoxTileProvider(String mapId, String token) {
            // Fixed 512-pixel tiles match the @2x images the template requests.
            super(512, 512);
            mMapId = mapId;
            mToken = token;
        }

        @Override
        public URL getTileUrl(int x, int y, int zoom) {
            String url = String.format(Locale.US, URL, mMapId, zoom, x, y, mToken);
            try {
                return new URL(url);
            } catch (MalformedURLException e) {
                throw new AssertionError(e);
            }
        }
    }
    public static DiskLruCache openDiskCache(Context context) {
        try {
            File cacheDir = new File(context.getExternalCacheDir(), "tiles");
            // Each entry holds three values; any exception is logged and yields null, so callers
            // must check.
            return DiskLruCache.open(cacheDir, 1 /* appVersion */, 3 /* valueCount */, MAX_DISK_CACHE_BYTES);
        } catch (Exception e) {
            Log.e("TAG", "Couldn't open disk cache.");
        }
        return null;
    }
    public static void clearDiskCache(Context context) {
        DiskLruCache diskCache = openDiskCache(context);
        if (diskCache != null) {
            try {
                Log.e("TAG", "Clearing map tile disk cache");
                // Deletes before closing the freshly opened instance; exceptions from either call
                // are discarded.
                diskCache.delete();
                diskCache.close();
            } catch (Exception e) {
            }
        }
    }
}
