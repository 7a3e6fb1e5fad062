// Stand-in for the Mapbox SDK's MapboxMap: keeps markers, marker views, polylines, padding, style URL and the camera
// as data; renders nothing and fetches no style.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mapbox.mapboxsdk.annotations.Annotation;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewManager;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerViewClickListener {
        boolean onMarkerClick(Marker marker, View view, MarkerViewAdapter adapter);
    }

    /** Makes the view that shows a marker view. */
    public abstract static class MarkerViewAdapter<U extends MarkerView> {
        public abstract View getView(U marker, View convertView, ViewGroup parent);
    }

    /** The default adapter: the marker's icon in an ImageView. */
    private static final class ImageMarkerViewAdapter extends MarkerViewAdapter<MarkerView> {
        @Override
        public View getView(MarkerView marker, View convertView, ViewGroup parent) {
            ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
            view.setImageBitmap(marker.getIcon() != null ? marker.getIcon().getBitmap() : null);
            view.setRotation(marker.getRotation());
            return view;
        }
    }

    private final MapView mMapView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings;
    private final MarkerViewManager mMarkerViewManager = new MarkerViewManager();
    private final MarkerViewAdapter<MarkerView> mMarkerViewAdapter = new ImageMarkerViewAdapter();
    private final List<Annotation> mAnnotations = new ArrayList<>();
    private final int[] mPadding = new int[4];
    private CameraPosition mCamera = new CameraPosition.Builder().zoom(0).build();
    private double mMinZoom = 0;
    private double mMaxZoom = 25.5;
    private String mStyleUrl;
    private boolean mMyLocationEnabled;
    private boolean mCameraReportPending;
    private OnMapLongClickListener mOnMapLongClickListener;
    private OnCameraChangeListener mOnCameraChangeListener;

    MapboxMap(MapView mapView) {
        mMapView = mapView;
        mUiSettings = new UiSettings(mapView);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /** Applies the update at once, then tells the callback it finished; the camera listener hears of it after this turn of the main loop. */
    public void moveCamera(CameraUpdate update, CancelableCallback callback) {
        CameraPosition next = update.getCameraPosition(this);
        mCamera = new CameraPosition.Builder(next).zoom(Math.max(mMinZoom, Math.min(mMaxZoom, next.zoom))).build();
        if (callback != null)
            callback.onFinish();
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
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update, callback);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update, null);
    }

    public void setMinZoomPreference(double minZoom) {
        mMinZoom = minZoom;
    }

    public void setMaxZoomPreference(double maxZoom) {
        mMaxZoom = maxZoom;
    }

    public double getMinZoomLevel() {
        return mMinZoom;
    }

    public double getMaxZoomLevel() {
        return mMaxZoom;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadding[0] = left;
        mPadding[1] = top;
        mPadding[2] = right;
        mPadding[3] = bottom;
    }

    public int[] getPadding() {
        return mPadding.clone();
    }

    public Projection getProjection() {
        return new Projection(mCamera, mUiSettings.getWidth(), mUiSettings.getHeight(), mPadding,
                mMapView.getResources().getDisplayMetrics().density);
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        return add(options.getMarker());
    }

    public MarkerView addMarker(MarkerViewOptions options) {
        return add(options.getMarker());
    }

    public List<Polyline> addPolylines(List<PolylineOptions> options) {
        List<Polyline> polylines = new ArrayList<>();
        for (PolylineOptions option : options)
            polylines.add(add(option.getPolyline()));
        return polylines;
    }

    private <T extends Annotation> T add(T annotation) {
        annotation.setMapboxMap(this);
        mAnnotations.add(annotation);
        return annotation;
    }

    public void removeAnnotation(Annotation annotation) {
        mAnnotations.remove(annotation);
    }

    /** Markers, marker views and polylines on the map, in the order they were added. */
    public List<Annotation> getAnnotations() {
        return new ArrayList<>(mAnnotations);
    }

    public MarkerViewManager getMarkerViewManager() {
        return mMarkerViewManager;
    }

    /** Nothing is ever selected: clicks go to the listener and no info window is shown. */
    public void deselectMarkers() {
    }

    /** Kept; the style is not fetched. */
    public void setStyleUrl(String url) {
        mStyleUrl = url;
    }

    public String getStyleUrl() {
        return mStyleUrl;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    /** A tap on the map view at (x, y) px: the last added marker view there is clicked. */
    void onTap(float x, float y) {
        OnMarkerViewClickListener listener = mMarkerViewManager.getOnMarkerViewClickListener();
        if (listener == null)
            return;
        Projection projection = getProjection();
        float size = 32 * mMapView.getResources().getDisplayMetrics().density;
        MarkerView hit = null;
        for (Annotation annotation : mAnnotations) {
            // Only marker views can be clicked here, so a tap on a plain marker does nothing,
            // whereas the SDK selects it.
            if (annotation instanceof MarkerView) {
                MarkerView marker = (MarkerView) annotation;
                PointF p = projection.toScreenLocation(marker.getPosition());
                if (marker.hit(x, y, p.x, p.y, size))
                    hit = marker;
            }
        }
        // The listener's return value is ignored, so nothing is ever selected; the SDK selects the
        // marker and shows its info window when the listener returns false.
        if (hit != null)
            listener.onMarkerClick(hit, mMarkerViewAdapter.getView(hit, null, mMapView), mMarkerViewAdapter);
    }

    void onLongPress(float x, float y) {
        if (mOnMapLongClickListener != null)
            mOnMapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(new PointF(x, y)));
    }
}
