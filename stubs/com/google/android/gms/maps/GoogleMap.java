// Stand-in for Google Maps' GoogleMap (play-services-maps): keeps markers, polylines, tile overlays, map type,
// traffic, padding and the camera as data; renders nothing and fetches no tiles.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<TileOverlay> mTileOverlays = new ArrayList<>();
    private final int[] mPadding = new int[4];
    private View mView;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mTrafficEnabled;
    private boolean mMyLocationEnabled;
    private boolean mCameraReportPending;
    private OnMapLongClickListener mOnMapLongClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnCameraChangeListener mOnCameraChangeListener;

    void setView(View view) {
        mView = view;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.mMove.apply(this);
        float zoom = Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), next.zoom));
        mCamera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        // The camera has moved; the listener hears of it once, after this turn of the main loop.
        if (!mCameraReportPending) {
            mCameraReportPending = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCameraReportPending = false;
                    if (mOnCameraChangeListener != null)
                        mOnCameraChangeListener.onCameraChange(mCamera);
                }
            });
        }
    }

    /** Moves at once: nothing is drawn, so there is nothing to animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Fixed at 21 here, whereas the real map reports a maximum that depends on map type and
     * location.
     */
    public float getMaxZoomLevel() {
        return 21;
    }

    public float getMinZoomLevel() {
        return 2;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadding[0] = left;
        mPadding[1] = top;
        mPadding[2] = right;
        mPadding[3] = bottom;
    }

    int[] getPadding() {
        return mPadding.clone();
    }

    public Projection getProjection() {
        return new Projection(mCamera, getWidth(), getHeight(), mPadding, getDensity());
    }

    /** The view's width, or the display's before the view is laid out. */
    int getWidth() {
        return mView != null && mView.getWidth() > 0 ? mView.getWidth() : metrics().widthPixels;
    }

    int getHeight() {
        return mView != null && mView.getHeight() > 0 ? mView.getHeight() : metrics().heightPixels;
    }

    float getDensity() {
        return metrics().density;
    }

    private DisplayMetrics metrics() {
        return (mView != null ? mView.getResources() : Resources.getSystem()).getDisplayMetrics();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        return marker;
    }

    public void removeMarker(Marker marker) {
        mMarkers.remove(marker);
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        mPolylines.add(polyline);
        return polyline;
    }

    public void removePolyline(Polyline polyline) {
        mPolylines.remove(polyline);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(mPolylines);
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this, options);
        mTileOverlays.add(overlay);
        return overlay;
    }

    public void removeTileOverlay(TileOverlay overlay) {
        mTileOverlays.remove(overlay);
    }

    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<>(mTileOverlays);
    }

    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mTileOverlays.clear();
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    public void setTrafficEnabled(boolean enabled) {
        mTrafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return mTrafficEnabled;
    }

    /**
     * Only records the flag, while the real call throws SecurityException without a location
     * permission and then shows the user's position.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    /** A tap on the map view at (x, y) px: the topmost visible marker there is clicked. */
    void onTap(float x, float y) {
        if (mOnMarkerClickListener == null)
            return;
        Projection projection = getProjection();
        float size = 32 * getDensity();
        Marker hit = null;
        for (Marker marker : mMarkers) {
            Point p = projection.toScreenLocation(marker.getPosition());
            if (marker.isVisible() && marker.hit(x, y, p.x, p.y, size) && (hit == null || marker.getZIndex() >= hit.getZIndex()))
                hit = marker;
        }
        if (hit != null)
            mOnMarkerClickListener.onMarkerClick(hit);
    }

    void onLongPress(float x, float y) {
        if (mOnMapLongClickListener != null)
            mOnMapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
    }
}
