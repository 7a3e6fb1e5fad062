/*
 * Shows the session's units on a Mapbox map, keeping one UnitMarker per unit in mUnitMarkers and
 * putting them on the map as UnitMarkerCluster entries, either one per unit or grouped, depending
 * on the "m_gu" user property. Session, user and unit event handlers post their work to mHandler,
 * and that work rebuilds markers, names, icons or the map style. A selected Event is drawn either
 * as a pin or as a track. The track is simplified per zoom on a single background executor and
 * then drawn as polylines through mDrawTripsHandler. Nearly all map work is skipped until
 * onMapReady sets mMap. Device location tracking uses a Google API client, and its current mode is
 * kept in the location button's tag.
 */
package com.jalberix.wialon_client.ui.fragments.mapbox;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.PermissionChecker;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.jalberix.mapbox.MapBoxStyleServer;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseMapFragment;
import com.jalberix.wialon_client.ui.views.CatchTouchFrameLayout;
import com.jalberix.wialon_client.ui.views.timeline.OnAttachEventListener;
import com.jalberix.wialon_client.ui.views.timeline.PopupEventEntity;
import com.jalberix.wialon_client.utils.BitmapUtils;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.MemoryCache;
import com.jalberix.wialon_client.utils.PushUtils;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.jalberix.wialon_client.utils.Utils;
import com.jalberix.wialon_client.utils.cache.DiskLruCache;
import com.jalberix.wialon_client.utils.maps.GoogleMapUtils;
import com.jalberix.wialon_client.utils.maps.MapUtils;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.services.android.telemetry.utils.MathUtils;
import com.squareup.picasso.Picasso;
import com.wialon.core.EventHandler;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.ItemIcon;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.messages.UnitData.Position;
import com.wialon.remote.handlers.ResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Map fragment that owns the Mapbox MapView and forwards lifecycle calls to it. It receives the
 * map through onMapReady and location permission results through FragmentCompat, and implements
 * the BaseMapFragment operations that the activity and the timeline call.
 */
public class MapboxFragment extends BaseMapFragment implements OnMapReadyCallback, FragmentCompat.OnRequestPermissionsResultCallback {

    private static Logger log = LoggerFactory.getLogger(MapboxFragment.class);
    /**
     * Static flag written by the background thread in checkExternalServiceUri and read by
     * initMapLayer. While it is false, style URLs are built against the local style server on port
     * 4247 instead of the external https service.
     */
    private static boolean isExternalStyleServerAvailable;

    private static final int REQUEST_LOCATION_PERMISSIONS_CODE = 1;
    /**
     * Sentinel for initMapLayer. It means the layer is read from the current user's "m_ml"
     * property rather than taken from the argument.
     */
    private static final int MAP_LAYER_NONE = -1;

    private static final int mMapIconExtraPadding = 16;

    // The number of units, showing which will be displayed alert.
    private static final int UNITS_NUMBER_ALERT = 300;

    // Event messages.
    private static final int MSG_DRAW_TRACK_ADD_TO_QUEUE = 0;
    private static final int MSG_DRAW_TRACK_REQUEST = 1;
    /**
     * After the last touch the scale line stays visible until more than 5000 ms have passed.
     * mShowScaleLineTimer checks this once per second.
     */
    private static final int SCALE_LINE_SHOW_TIME_MILLIS = 5000;

    /**
     * Alpha given to a zoom button in setEnabled when the camera is already at the matching zoom
     * limit.
     */
    private static final float ZOOM_BUTTONS_ALPHA = 0.3f;

    // A zoom changes, after which we will show others clusters.
    private static final float MIN_ZOOM_CHANGE_FOR_RECLUSTERING = 0.2f;

    /**
     * Time, when recluster was done. Used to filter multiple reclusterings.
     */
    private static long mLastReclusteringTime;

    /**
     * Number of simplified track points above which the track is clipped to the visible region.
     */
    static final int ACCEPTABLE_POINTS_NUMBER = 2000;

    /**
     * Zoom used to center the map on a unit or an event.
     */
    static final float MAX_MAP_CENTER_ZOOM = 16f;

    // A UnitMarker objects for all on the map Units.
    private Map<Unit, UnitMarker> mUnitMarkers = new HashMap<Unit, UnitMarker>();

    /**
     * Inflated once in setContent. Its lifecycle calls are forwarded from the fragment's own
     * onStart, onResume, onPause, onStop, onLowMemory, onSaveInstanceState and onDestroy.
     */
    private MapView mapView;

    // Initial map mode (once fragment was created). In general, if number of units is changed and
    // is more than UNITS_NUMBER_ALERT, we need to change the MapMode.
    private MapMode mInitMapMode;
    /**
     * Cached data object.
     */
    private DiskLruCache mTileCache;

    /**
     * Layer value last applied by initMapLayer. onResume compares it with the user's current
     * "m_ml" value and reloads the style only when they differ.
     */
    private int mMapLayerValue;
    /**
     * Layer entries from resources. Index 0 is the default for "m_ml", and the value at index 1
     * selects the "osm" style path in initMapLayer.
     */
    private int[] mGoogleMapsLayersEntries;

    /**
     * Base map padding, kept in four fields. setMapPadding treats -1 as "keep the old value". The
     * centering methods add temporary offsets to these values and then restore them.
     */
    private int mLeftPadding;
    private int mTopPadding;
    private int mRightPadding;
    private int mBottomPadding;

    /**
     * Display density. Icon URLs are requested at 60 * density pixels, so a density of 2.0 asks
     * for 120 px icons.
     */
    private float mDensity;
    /**
     * Entries currently drawn on the map, each holding a single unit or a group. The list is null
     * until the first show and is emptied after its markers are removed. While an event is drawn
     * it stays empty, because hideShowMarkers(false) clears it.
     */
    private List<UnitMarkerCluster> mMarkerClusters;
    private Bitmap mRawClusterBitmap;
    /**
     * Arrow bitmap passed to every UnitMarker and used to show the direction of movement.
     */
    private Bitmap mMovementArrow;
    private Bitmap mUnitMotionBitmap;
    private Bitmap mUnitStopBitmap;

    /**
     * Unit the fragment is focused on, set by updateActiveUnit from the "unit_id_key" argument.
     * When this unit moves and no event is drawn, the position handler may recenter the camera on
     * it.
     */
    private Unit mUnit;

    /**
     * Current event. Used to display tracks path, etc.
     */
    private Event mEvent;

    /**
     * Pin for a parking, notification or LLS event. drawEvent adds it and clearStay removes it.
     */
    private Marker mStay;

    /**
     * Current trip, which we need to display on map.
     */
    private List<List<LatLng>> mTrip;
    /**
     * Full track of the trip event being shown. While it is non-null, every camera change queues a
     * redrawTrip call.
     */
    private List<LatLng> mCurrentTripCoordinates;
    /**
     * Polylines currently on the map. mDrawTripsHandler swaps in the new set 50 ms after adding
     * it, so old and new lines overlap briefly rather than leaving a gap.
     */
    private List<Polyline> mPolylineCache = new ArrayList<>(0);
    /**
     * Start and end markers of the current track. redrawTrip adds them only while this list is
     * empty, so they are added once per track.
     */
    private List<Marker> mPolylineMarkers = new ArrayList<>();
    private Bitmap mTrackStartBitmap;
    private Bitmap mTrackEndBitmap;

    /**
     * Kept so that showTooManyUnitsAlert does not open a second dialog while one is showing.
     */
    private AlertDialog mTooManyUnitsAlertDialog;

    /**
     * Time of the last touch on the content frame. While it is 0 (no touch yet),
     * mShowScaleLineTimer does nothing.
     */
    private long mLastTouchTimeMillis;

    /**
     * Simplified track points cached by zoom level.
     */
    private Map<Integer, List<LatLng>> mSimplifyCache = new ConcurrentHashMap<>();

    /**
     * Single-threaded executor for track simplification calculations.
     */
    private Executor mAlgorithmsWorker = Executors.newSingleThreadExecutor();

    /**
     * Non-null once location tracking has started. onPause disconnects it but keeps the reference,
     * and onResume uses that reference as the signal to start tracking again.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Main-thread handler created in onCreate and set to null in onDestroy. Most posting paths
     * check it for null first, and updateActiveUnit and initMapLayer recreate it when it is
     * missing.
     */
    private Handler mHandler;

    /**
     * Makes the first unit-centering camera move in setMapPadding zoom to MAX_MAP_CENTER_ZOOM.
     * Later moves only pan, unless a left or right padding is given.
     */
    private boolean mFirstMapZooming = true;

    private final Map<Integer, Object> MAP_OBJECTS = new HashMap<Integer, Object>();

    /**
     * Current MapMode of the map.
     */
    private MapMode mMapMode = MapMode.REGULAR;
    /**
     * Set in onMapReady and cleared in onDestroy. checkReady and most other paths test it before
     * touching the map.
     */
    private MapboxMap mMap;
    private View mContentView;
    private View mMenuButton;
    private View mBottomControls;

    /**
     * Custom compass, visible only while the camera bearing is non-zero.
     */
    private ImageView mCompass;
    /**
     * The tag holds a LocationButtonState that drives the touch handler, and the text shows a
     * glyph for that state.
     */
    private TextView mLocationButton;
    private View zoomIn;
    private View zoomOut;
    private View zoomContainer;
    private ScaleLine mScaleLine;

    /**
     * Device location marker. Creating it switches the button to TRACKING_AND_FOLLOWING, and
     * stopListeningLocationUpdates removes it.
     */
    private Marker mMyLocation;
    /**
     * Default pin drawable. The centering paths use half its intrinsic height as a negative bottom
     * padding offset, for example -45 px for a 90 px pin. onDestroy recycles it.
     */
    private Drawable mDefaultMapMarker;

    /**
     * REGULAR draws name labels and loads unit icons. RESTRICT is used when the session has more
     * than 300 units; it skips both, and the name and icon visibility toggles do nothing in this
     * mode.
     */
    private enum MapMode {
        REGULAR, RESTRICT
    }

    /**
     * DISABLED means no tracking. TRACKING_AND_FOLLOWING moves the camera with each fix.
     * TRACKING_AT_BACKGROUND moves only the marker; the camera listener sets it when the device
     * location leaves the central part of the screen.
     */
    private enum LocationButtonState {
        DISABLED, TRACKING_AND_FOLLOWING, TRACKING_AT_BACKGROUND
    }

    /**
     * A track drawing queue. Need to check when we need to show track on events. GUI performance optimization.
     */
    private Handler mDrawTracksQueue;

    /**
     * Helper for timeline events on the map.
     */
    private TimelineMapHelper timelineMapHelper;

    /**
     * Self-rescheduling timer that keeps the scale line visible while touches are recent and fades
     * it out afterwards.
     */
    private Handler mShowScaleLineTimer;

    /**
     * Created when the compass is released. It polls every 10 ms to rotate the compass while the
     * bearing animates back to 0, then hides it.
     */
    private Handler mUpdateCompassHandler;

    /**
     * Motion and stop icons built in initUnitsOnMap from mUnitMotionBitmap and mUnitStopBitmap.
     * They are null before the first call, and the icon-hiding path checks for that.
     */
    private Icon mapUnitMotionDescriptor;
    private Icon mapUnitStopDescriptor;

    /**
     * Did we delayed map show?
     */
    private boolean mIsDelayedContentShow = false;

    /**
     * Main-thread handler that turns mTrip into polylines. redrawTrip's worker task sends it
     * MSG_DRAW_TRACK_REQUEST.
     */
    private Handler mDrawTripsHandler;

    /**
     * Zoom-in button height, read the first time setMapPadding needs it and kept while non-zero.
     * It scales the space threshold for topMapControls.
     */
    private int zoomInHeight;

    /**
     * Set from the timeline. While it is true and the timeline holds events, a moving active unit
     * does not recenter the map.
     */
    private boolean isTimelineVisible;

    /**
     * Base URI for the local style server, which initMapLayer starts before using it. A new
     * builder is returned on each call because callers append paths and query parameters.
     */
    private static Uri.Builder getInternalUriBuilder() {
        return new Uri.Builder()
                .scheme("http")
                .encodedAuthority("localhost:4247");
    }

    /**
     * Base URI for the external style service. A fresh builder is returned each time so that
     * initMapLayer's appended paths never accumulate.
     */
    private static Uri.Builder getExternalUriBuilder() {
        return new Uri.Builder()
                .scheme("https")
                .encodedAuthority("cs.style-server.example")
                .appendPath("svcs")
                .appendPath("mapbox-style");
    }

    /**
     * One-shot probe on its own thread. It can only set isExternalStyleServerAvailable to true and
     * never resets it. Exceptions are printed and ignored, and the connection is closed in finally
     * whatever the outcome.
     */
    public static void checkExternalServiceUri() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    String requestUrl = getExternalUriBuilder().build().toString();
                    URL url = new URL(requestUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    int responseCode = connection.getResponseCode();
                    // The body is read only for HTTP 200. Any other code leaves the flag
                    // unchanged.
                    if (responseCode == 200) {
                        InputStream inputStream = connection.getInputStream();
                        String response = inputStreamToString(inputStream);
                        if (response != null) {
                            // The flag is set only when the body matches this exact text. Any
                            // other body keeps initMapLayer on the local server.
                            if (response.equals("{\"error\":1}")) {
                                isExternalStyleServerAvailable = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

        }).start();
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then decodes all the bytes as
     * UTF-8 at once. A multi-byte character split across two chunks therefore still decodes
     * correctly. The stream is not closed here, and the result is never null.
     */
    static String inputStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = is.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, length);
        }
        return byteArrayOutputStream.toString("UTF-8");
    }

    /**
     * Server updated events handler. Used to recalculate map markers (clusterize).
     */
    private EventHandler mServerUpdatedHandler = new EventHandler() {
        // Throttled refresh after each server update. It posts only when more than 5000 ms have
        // passed since groupMarkersIntoClusters last ran. For example, after a recluster at
        // t=10000, an update at 14000 is ignored and one at 15001 posts a refresh 100 ms later.
        @Override
        public void onEvent(Enum type, Object val, Object msg, Object batches) {
            if (mHandler != null) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - mLastReclusteringTime > 5000) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If events is displayed, we do not need to change positions and units.
                            if (mEvent == null) {
                                showMarkersOrClusters();
                            }
                        }
                    }, 100);
                }
            }
        }
    };

    /**
     * Stores the map and registers the scale line, which setContent could not do if the map was
     * not yet ready. It applies padding, style and listeners in setUpMap, and 200 ms later adds
     * units and focuses the active unit if the fragment is still added.
     */
    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        log.error("onMapReady");
        mMap = mapboxMap;
        if (mScaleLine != null) {
            mScaleLine.registerMap(mMap);
        }
        setUpMap();
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        initUnitsOnMap();
                        updateActiveUnit();
                    }
                }
            }, 200);
        }
        // Created last. Until this runs, the timeline methods find timelineMapHelper null and do
        // nothing. PaddingGetter gives the helper the current padding at each call.
        timelineMapHelper = new TimelineMapHelper(this, mMap, new PaddingGetter());
    }

    /**
     * Used to handle current user change events. Need to refresh map units and layers.
     */
    private EventHandler mUserHandler = new EventHandler() {

        // Reacts only to changeCustomProperty. It chooses at most one runnable by the property
        // name in o and posts it to mHandler, so map changes happen on the main thread.
        @Override
        public void onEvent(Enum eventType, final Object o, final Object o1, Object o2) {

            Runnable runnable = null;
            if (eventType.equals(Item.events.changeCustomProperty)) {
                // A change to either "m_ml" or "m_mt" reloads the whole style with the layer read
                // from the user properties.
                if (o instanceof String && (o.equals("m_ml") || o.equals("m_mt"))) {

                    // Some of Google Maps layer custom property has been changed, need to update it.
                    runnable = new Runnable() {

                        @Override
                        public void run() {
                            initMapLayer(MAP_LAYER_NONE);
                        }
                    };
                } else if (o instanceof String && o.equals("m_gu")) {

                    // User custom property for groupping units has been changed, need to regroup units.
                    runnable = new Runnable() {

                        @Override
                        public void run() {
                            // If events is displayed, we do not need to show clusters.
                            if (mEvent == null) {
                                refreshMarkersOrClusters();
                            }
                        }
                    };
                } else if (o instanceof String && o.equals("m_ui")) {

                    // User custom property for unit icons has been changed, need to update it.
                    runnable = new Runnable() {
                        @Override
                        public void run() {

                            // If events is displayed, we do not need to show units names and icons.
                            if (mEvent == null) {
                                // "m_ui" defaults to "1", so icons are shown when the property is
                                // unset.
                                boolean showUnitsIcons = false;
                                if (Session.getInstance().getCurrUser() != null) {
                                    showUnitsIcons = Session.getInstance()
                                            .getCurrUser()
                                            .getCustomProperty("m_ui", "1")
                                            .equals("1");
                                }
                                changeUnitIconsVisibilityOnMap(showUnitsIcons);
                            }
                        }
                    };
                } else if (o instanceof String && o.equals("m_un")) {

                    // User custom property for units names has been changed, need to update.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            // If events is displayed, we do not need to show units names and icons.
                            if (mEvent == null) {
                                if (mMapMode == MapMode.REGULAR) {
                                    refreshMarkersOrClusters();
                                }
                            }
                        }
                    };
                } else if (o instanceof String && (o.equals("m_ge")
                        || o.equals("znsvlist") || o.equals("zlst") || o.equals("znsn") || o.equals("zlg"))) {

                    // Some geofences custom property has been changed, need to update layer.
                    runnable = new Runnable() {

                        @Override
                        public void run() {
                            // "m_ge" defaults to "0", so geofences are off when the property is
                            // unset.
                            boolean showGeofences = false;
                            if (Session.getInstance().getCurrUser() != null) {
                                showGeofences = Session.getInstance()
                                        .getCurrUser()
                                        .getCustomProperty("m_ge",
                                                "0")
                                        .equals("1");
                            }
                            if (showGeofences) {
                                // The geofence layer is created asynchronously, and the style
                                // reloads on the main thread only after success. Turning geofences
                                // off does nothing in this branch.
                                UnitUtils.createGeofencesLayer(new ResponseHandler() {
                                    @Override
                                    public void onSuccess(String s) {
                                        super.onSuccess(s);

                                        if (mHandler != null) {
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    initMapLayer(MAP_LAYER_NONE);
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    };
                }
            }

            // Nothing is posted for other events, for unmatched property names, or after onDestroy
            // has cleared mHandler.
            if (runnable != null && mHandler != null) {
                mHandler.post(runnable);
            }
        }

    };

    /**
     * Unit-related events handler. When some unit changes its position, we need to update it
     * on the map and up date on the map. Used to track unit's position or track unit's
     * icon and other related items;
     */
    private EventHandler mUnitEventHandler = new EventHandler() {
        // Handles four unit events: position change, icon change, deletion and rename. Each
        // becomes a runnable posted to mHandler, so every marker change runs on the main thread.
        @Override
        public void onEvent(Enum type, final Object o, Object s, Object batches) {

            Runnable runnable = null;
            // Besides moving markers, this branch creates the marker for a unit that had no
            // position when initUnitsOnMap ran, because only units with a position get one there.
            if (type.equals(Unit.events.changePosition)) {

                // When unit changes its position, we need to update unit icon position as well.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (o instanceof Unit) {
                                final Unit unit = (Unit) o;
                                Position position = unit.getPosition();
                                User user = Session.getInstance().getCurrUser();
                                boolean showIcon = false;
                                if (user != null) {
                                    showIcon = Session.getInstance()
                                            .getCurrUser()
                                            .getCustomProperty("m_ui", "1")
                                            .equals("1");
                                }
                                LatLng latLng;
                                if (position != null) {

                                    // Get new coordinates and update unit stay latitude and longitude values.
                                    latLng = new LatLng(position.getLatitude(), position.getLongitude());
                                    UnitMarker unitMarker = mUnitMarkers.get(unit);
                                    MarkerViewOptions markerOptions = null;
                                    // No marker yet. It is built with the motion icon and flat
                                    // orientation when speed > 0, and with the stop icon
                                    // otherwise.
                                    if (unitMarker == null) {
                                        markerOptions = new MarkerViewOptions()
                                                .anchor(0.5f, 0.5f)
                                                .flat(position.getSpeed() > 0)
                                                .position(latLng)
                                                .icon(position.getSpeed() > 0 ? mapUnitMotionDescriptor : mapUnitStopDescriptor);
                                        MarkerViewOptions nameMarkerOptions = null;
                                        // The label anchor y of -1.5 puts the unit position 1.5
                                        // image heights above the label's top edge, so the text is
                                        // drawn below the unit. In RESTRICT mode no label is made.
                                        if (mMapMode == MapMode.REGULAR) {
                                            nameMarkerOptions = new MarkerViewOptions()
                                                    .position(latLng)
                                                    .anchor(0.5f, -1.5f)
                                                    .icon(IconFactory.getInstance(mActivity)
                                                            .fromBitmap(BitmapUtils.textAsBitmap(
                                                                    unit.getName(), mDensity,
                                                                    mActivity.getResources().getColor(R.color.map_unit_marker_text))));
                                        }
                                        // The UnitMarker is also Picasso's load target, so the
                                        // remote icon replaces the glyph once it arrives.
                                        unitMarker = new UnitMarker(getActivity(), markerOptions, mMovementArrow, nameMarkerOptions);

                                        if (showIcon && mMapMode == MapMode.REGULAR) {
                                            Picasso.with(getActivity()).load(unit.getIconUrl((int) (60 * mDensity))).into(unitMarker);
                                        }
                                        mUnitMarkers.put(unit, unitMarker);
                                        // A new marker only appears after markers or clusters are
                                        // refreshed, and that refresh is skipped while an event is
                                        // drawn.
                                        if (mEvent == null) {
                                            showMarkersOrClusters();
                                        }
                                    }
                                    unitMarker.setPosition(latLng);

                                    // The direction arrow shows only for a moving unit, a present
                                    // user, and bit 2 set in "muf". The default "2" has the bit
                                    // set; "3" & 2 = 2 shows the arrow, while "1" & 2 = 0 hides
                                    // it.
                                    boolean isDirectionVisible = position.getSpeed() > 0
                                            && Session.getInstance().getCurrUser() != null
                                            && (Integer.valueOf(Session.getInstance().getCurrUser().getCustomProperty("muf", "2")) & 2) == 2;
                                    // With loaded icons and "img_rot" equal to "1", the icon
                                    // itself turns by the course and the arrow gets course 0.
                                    // Otherwise the icon stays upright and the arrow carries the
                                    // course.
                                    if (showIcon && mMapMode.equals(MapMode.REGULAR)) {
                                        // Only rotate icon if rotation feature is enabled
                                        String isIconRotationEnabled = unit.getCustomProperty("img_rot", "0");
                                        if (isIconRotationEnabled.equals("1")) {
                                            unitMarker.updateDirectionAndVisibility(0, isDirectionVisible);
                                            unitMarker.setRotation(position.getCourse());
                                        } else {
                                            unitMarker.setRotation(0);
                                            unitMarker.updateDirectionAndVisibility(position.getCourse(), isDirectionVisible);
                                        }
                                    } else {
                                        // Without remote icons, the glyph is switched between
                                        // motion and stop on both the stored options and the live
                                        // marker. It is rotated by the course only while moving.
                                        unitMarker.getMarkerOptions(getActivity()).icon(position.getSpeed() > 0 ? mapUnitMotionDescriptor : mapUnitStopDescriptor);
                                        if (unitMarker.getMarker() != null) {
                                            unitMarker.getMarker().setIcon(position.getSpeed() > 0 ? mapUnitMotionDescriptor : mapUnitStopDescriptor);
                                        }
                                        unitMarker.setRotation(position.getSpeed() > 0 ? position.getCourse() : 0);
                                    }
                                    // Follows only the active unit, and only when no event is
                                    // drawn.
                                    if (mEvent == null && mUnit != null && mUnit.equals(unit)) {
                                        // Recenters only when the scale line is hidden, which
                                        // happens more than 5 s after the last touch. The location
                                        // button must hold a state other than
                                        // TRACKING_AND_FOLLOWING, since that mode already moves
                                        // the camera on each fix.
                                        if (mScaleLine != null && mScaleLine.getVisibility() != View.VISIBLE
                                                && mLocationButton != null && mLocationButton.getTag() != null && mLocationButton.getTag() instanceof LocationButtonState
                                                && !mLocationButton.getTag().equals(LocationButtonState.TRACKING_AND_FOLLOWING)) {
                                            // While the timeline is visible and holds events, the
                                            // camera is left where the timeline put it.
                                            if (!isTimelineVisible || timelineMapHelper.getSize() == 0) {
                                                centerMap(latLng);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
            } else if (type.equals(ItemIcon.events.changeIcon)) {

                // When unit icon changes, need to update the unit icon.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (o instanceof Unit) {
                            Unit unit = (Unit) o;
                            // Same 60 * density icon size that initUnitsOnMap requests.
                            int w = (int) (60 * mDensity);
                            // The icon is reloaded only for units that already have a marker. The
                            // cluster menu is refreshed either way.
                            if (mUnitMarkers != null && mUnitMarkers.get(unit) != null) {
                                Picasso.with(getActivity()).load(unit.getIconUrl(w)).into(mUnitMarkers.get(unit));
                            }
                            updateClusterMenu();
                        }
                    }
                };
            } else if (type.equals(Item.events.itemDeleted)) {

                // When unit changes is removed from server, need to remove it from the map as well.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (o instanceof Unit) {
                            Unit unit = (Unit) o;
                            // Passing true drops the listener, the marker and the map entry, so
                            // the refresh that follows no longer draws the deleted unit.
                            removeUnit(unit, true);
                            // If events is displayed, we do not need to show units names and icons.
                            if (mEvent == null) {
                                refreshMarkersOrClusters();
                            }
                            updateClusterMenu();
                        }
                    }
                };
            } else if (type.equals(Item.events.changeName)) {

                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (o instanceof Unit) {
                            Unit unit = (Unit) o;
                            // Renamed units without a position are left unchanged apart from the
                            // cluster menu refresh.
                            Position position = unit.getPosition();
                            if (position != null) {
                                LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                                if (mUnitMarkers.containsKey(unit)) {
                                    UnitMarker unitMarker = mUnitMarkers.get(unit);
                                    unitMarker.removeName();
                                }
                                // The old label is removed first, then new label options with
                                // anchor (0, 0) are stored on the marker. They are only drawn on
                                // the next refresh.
                                MarkerViewOptions nameMarkerOptions = new MarkerViewOptions()
                                        .position(latLng)
                                        .anchor(0f, 0f)
                                        .icon(IconFactory.getInstance(mActivity)
                                                .fromBitmap(BitmapUtils.textAsBitmap(unit.getName(), mDensity,
                                                        mActivity.getResources().getColor(R.color.map_unit_marker_text))));
                                // Lookup of the unit's marker in mUnitMarkers; the new label
                                // options are stored on it.
                                mUnitMarkers.get(unit).setNameMarkerOptions(nameMarkerOptions);
                                boolean showNames = false;
                                if (Session.getInstance().getCurrUser() != null) {
                                    showNames = Session.getInstance()
                                            .getCurrUser()
                                            .getCustomProperty("m_un", "1")
                                            .equals("1");
                                }
                                // The refresh that draws the new label runs only when "m_un"
                                // (default "1") is on and no event is displayed.
                                if (showNames) {
                                    // If events is displayed, we do not need to show units names and icons.
                                    if (mEvent == null) {
                                        refreshMarkersOrClusters();
                                    }
                                }
                            }
                            updateClusterMenu();
                        }
                    }
                };
            }

            // Posted without a null check on mHandler.
            if (runnable != null) {
                mHandler.post(runnable);
            }
        }

    };

    /**
     * Builds the handlers and bitmaps that later need only the fragment's resources. The view and
     * the map come afterwards in setContent and onMapReady.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log.error("onCreate");

        mDensity = getResources().getDisplayMetrics().density;

        // Created in onCreate, so it is bound to the main thread's looper. Every post from the
        // event handlers therefore lands on the UI thread.
        mHandler = new Handler();
        mGoogleMapsLayersEntries = getResources().getIntArray(R.array.google_maps_layers_entries);

        // Default pin, size 35. It is used for its height in the centering offsets and recycled in
        // onDestroy.
        mDefaultMapMarker = getMarkerDrawableFromFont(35, R.string.icon_map_pin, R.color.map_pin_icon);

        /**
         * Open data objects, where cache files located.
         */
        mTileCache = GoogleMapUtils.openDiskCache(getActivity());

        /**
         * Drawing tracks queue.
         */
        mDrawTracksQueue = new Handler() {
            // Debounced redraw target. The camera listener removes and re-sends the message with a
            // 100 ms delay on every change, so redrawTrip runs once the camera has been still for
            // 100 ms.
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                redrawTrip();
            }
        };

        // Builds one 1 dp polyline per segment in mTrip and adds them all in a single call. It
        // reads mTrip on the main thread after the worker has written it.
        mDrawTripsHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                final List<PolylineOptions> polylineOptionses = new ArrayList<>();
                for (List<LatLng> latLngs : mTrip) {
                    polylineOptionses.add(new PolylineOptions()
                            .width(UIUtils.dpToPx(1))
                            .color(getResources().getColor(R.color.map_track_color))
                            .addAll(latLngs));
                }
                final List<Polyline> polylines = mMap.addPolylines(polylineOptionses);

                // Old polylines are removed 50 ms after the new ones are added, so both sets are
                // briefly on the map together. mPolylineCache then holds only the new set.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (Polyline polyline : mPolylineCache) {
                            polyline.remove();
                        }
                        mPolylineCache.clear();
                        mPolylineCache.addAll(polylines);
                    }
                }, 50);

            }
        };

        // Runs while touches are recent. Within 5000 ms of the last touch it shows the scale line
        // and checks again after 1000 ms; past that it fades the line out and stops. For example,
        // after a touch at t=0, checks run near 0.2 s, 1.2 s and so on, and the line hides at
        // about 5.2 s. Message code 0 is the only code it uses.
        mShowScaleLineTimer = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (mScaleLine != null && mLastTouchTimeMillis > 0) {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - mLastTouchTimeMillis > SCALE_LINE_SHOW_TIME_MILLIS) {
                        showHideScaleLine(false);
                        mShowScaleLineTimer.removeMessages(MSG_DRAW_TRACK_ADD_TO_QUEUE);
                    } else {
                        if (mScaleLine.getVisibility() != View.VISIBLE) {
                            showHideScaleLine(true);
                        }
                        mShowScaleLineTimer.sendEmptyMessageDelayed(MSG_DRAW_TRACK_ADD_TO_QUEUE, 1000);
                    }
                }
            }

        };

        // Init bitmaps to mem cache.
        mRawClusterBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.group);
        mMovementArrow = BitmapFactory.decodeResource(getResources(), R.drawable.movement_arrow);
        // Motion and stop glyphs, size 20 with a border. They become Icons in initUnitsOnMap.
        mUnitMotionBitmap = getMarkerDrawableFromFont(20, R.string.icon_unit_motion, R.color.move_icon_color, true).getBitmap();
        mUnitStopBitmap = getMarkerDrawableFromFont(20, R.string.icon_unit_stop, R.color.stop_icon_color, true).getBitmap();
        // Track start and end glyphs, size 25, used as icons by redrawTrip.
        mTrackStartBitmap = getMarkerDrawableFromFont(25, R.string.icon_track_start, R.color.map_unit_markers).getBitmap();
        mTrackEndBitmap = getMarkerDrawableFromFont(25, R.string.icon_track_end, R.color.map_unit_markers).getBitmap();
    }

    /**
     * The view is inflated only once and reused when the fragment's view is recreated. In that
     * case it is first detached from its old parent so it can be returned again.
     */
    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {

        if (mContentView == null) {
            if (inflater == null) {
                inflater = LayoutInflater.from(getActivity());
            }
            mContentView = inflater.inflate(R.layout.fragment_mapbox, container, false);
            ((CatchTouchFrameLayout) mContentView).registerMapFrameLayoutListener(new CatchTouchFrameLayout.CatchTouchFrameLayoutListener() {
                @Override
                public void onTouch(MotionEvent ev) {
                    // Each touch records its time for mShowScaleLineTimer and starts that timer
                    // after 200 ms if the scale line is hidden. A rotated map also refreshes the
                    // compass.
                    mLastTouchTimeMillis = System.currentTimeMillis();
                    if (mScaleLine != null && mScaleLine.getVisibility() != View.VISIBLE) {
                        mShowScaleLineTimer.sendEmptyMessageDelayed(MSG_DRAW_TRACK_ADD_TO_QUEUE, 200);
                    }

                    if (mScaleLine != null && mScaleLine.getVisibility() == View.VISIBLE) {
                        mScaleLine.invalidate();
                    }
                    if (mMap != null && mCompass != null) {
                        CameraPosition position = mMap.getCameraPosition();
                        if (position != null) {
                            if (position.bearing != 0) {
                                showCompass(position);
                            }
                        }
                    }
                }
            });

            // The map arrives later through onMapReady, which is where mMap gets set.
            mapView = (MapView) mContentView.findViewById(R.id.map);
            // Passing null means no saved map state is restored into the view.
            mapView.onCreate(null);
            mapView.getMapAsync(this);

            // When the "delayed_content_show" argument is set, the new map view is started and
            // resumed at once. The flag is cleared so this happens only once.
            if (mIsDelayedContentShow) {
                mIsDelayedContentShow = false;

                mapView.onStart();
                mapView.onResume();
            }
            // Registered now only if the map is already ready; otherwise onMapReady registers it.
            mScaleLine = (ScaleLine) mContentView.findViewById(R.id.scaleLine);
            if (mMap != null) {
                mScaleLine.registerMap(mMap);
            }

            topMapControls = mContentView.findViewById(R.id.topMapControls);
            mCompass = (ImageView) mContentView.findViewById(R.id.compass);
            // Pressing dims the compass. Releasing animates the camera back to bearing 0 and tilt
            // 0, keeping the target and zoom, then starts a 10 ms poll that rotates the compass
            // with the animation and hides it at bearing 0.
            mCompass.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            mCompass.setAlpha(0.6f);
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            mCompass.setAlpha(1.f);
                            // Reset compass.
                            CameraPosition position = mMap.getCameraPosition();
                            if (position != null) {
                                changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                                        .target(position.target)
                                        .zoom(position.zoom)
                                        .bearing(0)
                                        .tilt(0)
                                        .build()), true);
                            }
                            mUpdateCompassHandler = new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    if (mMap != null && mCompass != null) {
                                        CameraPosition position = mMap.getCameraPosition();
                                        if (position != null) {
                                            if (position.bearing != 0) {
                                                showCompass(position);
                                                if (mUpdateCompassHandler != null) {
                                                    mUpdateCompassHandler.sendEmptyMessageDelayed(0, 10);
                                                }
                                            } else {
                                                hideCompass();
                                            }
                                        }
                                    }
                                }
                            };
                            mUpdateCompassHandler.sendEmptyMessage(0);
                            break;
                        }
                    }
                    return true;
                }
            });

            // Tracking starts in DISABLED state; only the button's touch handler and the location
            // code change the tag afterwards.
            mLocationButton = (TextView) mContentView.findViewById(R.id.location);
            mLocationButton.setTag(LocationButtonState.DISABLED);
            mBottomControls = mContentView.findViewById(R.id.bottom_controls);
            // Release cycles the state. DISABLED starts tracking, which may first ask for
            // permission. TRACKING_AND_FOLLOWING returns to DISABLED and removes the marker.
            // TRACKING_AT_BACKGROUND returns to following and zooms to the marker.
            mLocationButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            mLocationButton.setAlpha(0.6f);
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            mLocationButton.setAlpha(1.f);
                            if (mShowScaleLineTimer != null) {
                                mShowScaleLineTimer.removeMessages(MSG_DRAW_TRACK_ADD_TO_QUEUE);
                            }
                            // Any press hides the scale line at once and cancels its pending timer
                            // check.
                            showHideScaleLine(false);
                            LocationButtonState state = (LocationButtonState) view.getTag();
                            if (state.equals(LocationButtonState.DISABLED)) {
                                startListeningLocationUpdates();
                            } else if (state.equals(LocationButtonState.TRACKING_AND_FOLLOWING)) {
                                view.setTag(LocationButtonState.DISABLED);
                                ((TextView) view).setText(R.string.icon_units);
                                stopListeningLocationUpdates();
                            } else if (state.equals(LocationButtonState.TRACKING_AT_BACKGROUND)) {
                                view.setTag(LocationButtonState.TRACKING_AND_FOLLOWING);
                                ((TextView) view).setText(R.string.icon_fill_arrow);
                                // Only the camera listener sets TRACKING_AT_BACKGROUND, and only
                                // while mMyLocation exists, so the marker is present here.
                                updateMyLocationMarker(mMyLocation.getPosition(), true);
                            }
                            break;
                        }
                    }
                    return true;
                }
            });

            // Found only on first inflation; the click listener that opens the menu is attached
            // when the cached view is reused.
            mMenuButton = mContentView.findViewById(R.id.menu_button_container);
        } else {
            ((ViewGroup) mContentView.getParent()).removeView(mContentView);
            mMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) mActivity).toggleMenu(v);
                }
            });
        }

        // The unread-notification dot is refreshed each time the content is returned. It shows
        // when the count for the current server and user is non-zero.
        User user = Session.getInstance().getCurrUser();
        if (user != null) {
            int count = NotificationsDbHelper.getInstance(mActivity).getUnreadNotificationsCount(PushUtils.getCurrentServerHashCode(), user.getId());
            View indicatorView = mContentView.findViewById(R.id.notifications_indicator);
            if (indicatorView != null) {
                indicatorView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
            }
        }

        zoomOut = mContentView.findViewById(R.id.zoomOut);
        zoomOut.setOnClickListener(new ZoomOutClickListener());
        zoomIn = mContentView.findViewById(R.id.zoomIn);
        zoomIn.setOnClickListener(new ZoomInClickListener());

        // Zoom buttons follow the local setting. The scale line is pinned to the parent's right
        // and end edges only when they are hidden; rule value -1 is RelativeLayout.TRUE and 0
        // removes the rule.
        boolean visibleZoomControl = LocalSettings.isVisibleZoomControls(getActivity());
        ViewGroup.LayoutParams param = mScaleLine.getLayoutParams();
        if (param instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams scaleLayoutParam = (RelativeLayout.LayoutParams) param;
            scaleLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, visibleZoomControl ? 0 : -1);
            // ALIGN_PARENT_END exists only from API 17.
            if (Build.VERSION.SDK_INT >= 17) {
                scaleLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_END, visibleZoomControl ? 0 : -1);
            }
        }
        UIUtils.setVisibility(visibleZoomControl, zoomIn, zoomOut);

        return mContentView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The flag is read before the base class builds the content, so setContent can see it.
        mIsDelayedContentShow = getArguments() != null && getArguments().getBoolean("delayed_content_show", false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        log.error("onResume");
        if (mapView != null) {
            mapView.onResume();
        }
        // An id of -1 means all-units mode, which shows the menu button. Any other id, including
        // the 0 default, hides the button and shows the secondary menu.
        if (getArguments().getLong("unit_id_key", 0) != -1L) {
            setMenuButtonVisibility(false);
            if (mActivity != null) {
                ((MainActivity) mActivity).setSecondaryMenuVisibility(true);
            }
        } else {
            setMenuButtonVisibility(true);
            if (mActivity != null) {
                ((MainActivity) mActivity).setSecondaryMenuVisibility(false);
            }
        }
        if (mActivity != null) {
            ((MainActivity) mActivity).setMenuTouchModeEnabled(false);
        }

        /**
         * Listen for server updates to refresh unit markers. See {@link #mServerUpdatedHandler}.
         */
        if (Session.getInstance() != null) {
            // Listeners are added here and removed in onPause, so session and user events are
            // handled only while the fragment is resumed.
            Session.getInstance().addListener(mServerUpdatedHandler, Session.events.serverUpdated);
        }

        /**
         * Events related to the current user. We need to listen for layers changes.
         */
        if (Session.getInstance().getCurrUser() != null) {
            Session.getInstance().getCurrUser().addListener(mUserHandler, Item.events.changeCustomProperty);
        }

        if (mActivity != null) {
            ((MainActivity) mActivity).showFrontMapFragment();
        }

        if (mMap != null && mHandler != null) {
            User user = Session.getInstance().getCurrUser();
            // Falls back to 11 when the user is null or the property does not parse, because the
            // exception is swallowed.
            int currentLayer = 11;
            try {
                currentLayer = Integer.valueOf(user.getCustomProperty("m_ml", String.valueOf(mGoogleMapsLayersEntries[0])));
            } catch (Exception ignored) {
            }

            // The style is reloaded only when the user's layer changed while the fragment was
            // paused.
            if (user != null && mMapLayerValue != currentLayer) {
                initMapLayer(MAP_LAYER_NONE);
            }

            /**
             * Init units on the map and the active unit.
             */
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The delayed refresh runs only while the fragment is visible. The active unit
                    // is resolved only in single-unit mode and only if mUnit is not set yet.
                    if (isVisible()) {
                        initUnitsOnMap();
                        if (getArguments() != null) {
                            long unitId = getArguments().getLong("unit_id_key", 0);
                            if (unitId != -1L && mUnit == null) {
                                updateActiveUnit();
                            }
                        }
                    }
                }
            }, 200);
        }

        // onPause disconnected the client, so tracking is started again from scratch on resume.
        if (mGoogleApiClient != null) {
            startListeningLocationUpdates();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        log.error("onPause");
        if (mapView != null) {
            try {
                // A failure in the map view's pause is printed and ignored, so the rest of onPause
                // still runs.
                mapView.onPause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mActivity != null) {
            ((MainActivity) mActivity).setSecondaryMenuVisibility(false);
            ((MainActivity) mActivity).setMenuTouchModeEnabled(true);
        }

        /**
         * Stop handling session events: updating map units and layers.
         */
        if (Session.getInstance() != null) {
            Session.getInstance().removeListener(mServerUpdatedHandler, Session.events.serverUpdated);
        }

        /**
         * Stop handling user and layers changes.
         */
        if (Session.getInstance().getCurrUser() != null) {
            Session.getInstance().getCurrUser().removeListener(mUserHandler, Item.events.changeCustomProperty);
        }
        hideCompass();

        if (mActivity != null) {
            ((MainActivity) mActivity).hideFrontMapFragment();
        }

        // Drops every pending runnable, including the delayed unit initialisation and marker
        // refreshes. onResume posts them again.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        // Disconnects but keeps the reference, which onResume uses as the signal to restart
        // tracking.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    protected BaseHeaderFragment.HeaderType getHeaderType() {
        return BaseHeaderFragment.HeaderType.EMPTY;
    }

    /**
     * Values are applied on the main thread. -1 keeps the old value of a side. With updateCamera,
     * the camera is also refitted to the current event, the active unit, or the unit from the
     * arguments, in that order.
     */
    @Override
    public void setMapPadding(final int left, final int top, final int right, final int bottom, final boolean updateCamera) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (left != -1) {
                        mLeftPadding = left;
                    }
                    if (top != -1) {
                        mTopPadding = top;
                    }
                    if (right != -1) {
                        mRightPadding = right;
                    }
                    if (bottom != -1) {
                        mBottomPadding = bottom;
                    }

                    if (mMap != null) {
                        mMap.setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);

                        if (mBottomControls != null) {
                            ((FrameLayout.LayoutParams) mBottomControls.getLayoutParams()).setMargins(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
                        }

                        if (getView() != null) {
                            if (zoomInHeight == 0) {
                                zoomInHeight = zoomIn.getHeight();
                            }

                            // topMapControls stay visible while bottom < viewHeight - topPadding -
                            // 3.7 * zoomInHeight. With a 1000 px view, top 100 and an 80 px
                            // button, the threshold is 604, so bottom 500 shows them and 700 hides
                            // them.
                            UIUtils.setVisibility(bottom < getView().getHeight() - mTopPadding - (zoomInHeight * 3.7), topMapControls);
                        }
                    }
                    if (updateCamera) {
                        if (mEvent != null) {
                            try {
                                // Without side paddings the camera pans to the event's start
                                // point. Otherwise the camera update stored by drawEvent is
                                // applied again.
                                if (left == -1 && right == -1) {
                                    CameraUpdate update = CameraUpdateFactory.newLatLng(new LatLng(mEvent.from.y, mEvent.from.x));
                                    changeCamera(update, true);
                                } else {
                                    changeCamera((CameraUpdate) mEvent.cameraUpdate, true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (mUnit != null) {
                            // The unit camera move is skipped while the secondary menu's current
                            // tab is 2.
                            Position position = mUnit.getPosition();
                            if (position != null) {
                                try {
                                    if (((MainActivity) getActivity()).getSecondaryMenuFragment().getCurrentTab() != 2) {
                                        // Zooms to 16 on the first call or when side paddings
                                        // change; otherwise it only pans and keeps the zoom.
                                        if (left != -1 || right != -1 || mFirstMapZooming) {
                                            changeCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(position.getLatitude(),
                                                    position.getLongitude()), MAX_MAP_CENTER_ZOOM), true);
                                            mFirstMapZooming = false;
                                        } else {
                                            changeCamera(CameraUpdateFactory.newLatLng(new LatLng(position
                                                    .getLatitude(), position.getLongitude())), true);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // With neither an event nor an active unit, the focus is taken from
                            // the arguments again.
                            updateActiveUnit();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void centerMap(double latitude, double longitude) {
        centerMap(new LatLng(latitude, longitude));
    }

    /**
     * Posted pan that keeps the current zoom. The LatLng is copied into a new object before
     * building the update.
     */
    public void centerMap(final LatLng latLng) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    CameraUpdate update = CameraUpdateFactory.newLatLng(new LatLng(latLng.getLatitude(),
                            latLng.getLongitude()));
                    changeCamera(update, true);
                }
            });
        }
    }

    /**
     * Zoom at the last clustering. A camera change of more than 0.2 from it triggers a recluster:
     * from 10.0, a move to 10.15 is ignored and one to 10.25 reclusters.
     */
    private float mPrevReclusteringZoom;

    @Override
    public void centerMapWithMarkerPadding(double latitude, double longitude) {
        centerMapWithMarkerPadding(new LatLng(latitude, longitude));
    }

    @Override
    public void centerMapWithCustomPadding(double latitude, double longitude, int leftOffset, int topOffset, int rightOffset, int bottomOffset) {
        centerMapWithCustomPadding(new LatLng(latitude, longitude), leftOffset, topOffset, rightOffset, bottomOffset);
    }

    /**
     * A null Location, such as a missing last known fix, is ignored.
     */
    private void updateMyLocationMarker(final Location location, final boolean zoomToLocation) {
        if (location != null) {
            updateMyLocationMarker(new LatLng(location.getLatitude(), location.getLongitude()), zoomToLocation);
        }
    }

    /**
     * The first fix creates the marker, switches to following and jumps to zoom 17 without
     * animation. Later fixes move the marker, and the camera follows only in following mode: to
     * zoom 17 when zoomToLocation is true, otherwise a pan.
     */
    private void updateMyLocationMarker(LatLng latLng, boolean zoomToLocation) {
        try {
            if (latLng != null) {
                if (mMap != null) {
                    if (mMyLocation == null) {
                        mLocationButton.setTag(LocationButtonState.TRACKING_AND_FOLLOWING);
                        mLocationButton.setText(R.string.icon_fill_arrow);
                        BitmapDrawable drawable = getMarkerDrawableFromFont(15, R.string.icon_fill_circle, R.color.map_unit_markers);
                        mMyLocation = mMap.addMarker(new MarkerOptions()
                                .position(latLng)
                                .icon(IconFactory.getInstance(mActivity).fromBitmap(drawable.getBitmap())));
                        changeCameraWithMaxZoom(CameraUpdateFactory.newLatLngZoom(latLng, 17), false);
                    } else {
                        mMyLocation.setPosition(latLng);
                        if (mLocationButton != null && mLocationButton.getTag() != null && mLocationButton.getTag() instanceof LocationButtonState
                                && mLocationButton.getTag().equals(LocationButtonState.TRACKING_AND_FOLLOWING)) {
                            if (zoomToLocation) {
                                changeCameraWithMaxZoom(CameraUpdateFactory.newLatLngZoom(latLng, 17), false);
                            } else {
                                centerMap(latLng);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to changeCamera unchanged, so the zoom inside the update is used as given.
     */
    void changeCameraWithMaxZoom(CameraUpdate update, boolean animated) {
        changeCamera(update, animated);
    }

    /**
     * True from the start of changeCamera until the callback reports finish or cancel. While it is
     * set, the camera listener does not switch the location button to background. Volatile because
     * map callbacks set it too.
     */
    private volatile boolean mIsCameraAnimating = false;
    private MapboxMap.CancelableCallback mCameraAnimCallback = new MapboxMap.CancelableCallback() {
        @Override
        public void onCancel() {
            mIsCameraAnimating = false;
        }

        @Override
        public void onFinish() {
            mIsCameraAnimating = false;
        }
    };

    /**
     * No-op before onMapReady. The flag is set before the move starts so that the camera changes
     * it causes are marked as programmatic.
     */
    void changeCamera(CameraUpdate update, boolean animate) {
        if (!checkReady()) {
            return;
        }
        mIsCameraAnimating = true;
        if (animate) {
            mMap.animateCamera(update, mCameraAnimCallback);
        } else {
            mMap.moveCamera(update, mCameraAnimCallback);
        }
    }

    private boolean checkReady() {
        if (mMap == null) {
            return false;
        }

        return true;
    }

    /**
     * Only the location request code is handled. Tracking starts when the first result, fine
     * location, is granted; on denial the button stays DISABLED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSIONS_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PermissionChecker.PERMISSION_GRANTED) {
                startListeningLocationUpdates();
            }
        }
    }

    /**
     * Without fine location permission it requests fine and coarse together and returns;
     * onRequestPermissionsResult calls back here. With permission it replaces any connected or
     * connecting client with a new one and connects it.
     */
    private void startListeningLocationUpdates() {
        if (PermissionChecker.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PermissionChecker.PERMISSION_GRANTED) {
            FragmentCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSIONS_CODE);
        } else {
            if (mGoogleApiClient != null && (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting())) {
                mGoogleApiClient.disconnect();
            }
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            try {
                                // Shows the last known fix at once, then asks for high-accuracy
                                // updates every 5000 ms. Each update moves the marker without
                                // forcing zoom 17.
                                updateMyLocationMarker(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient), false);
                                LocationRequest locationRequest = new LocationRequest();
                                locationRequest.setInterval(5000);
                                locationRequest.setFastestInterval(5000);
                                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, new LocationListener() {
                                    @Override
                                    public void onLocationChanged(Location location) {
                                        updateMyLocationMarker(location, false);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Suspension and connection failure leave the button state and the marker
                        // as they are.
                        @Override
                        public void onConnectionSuspended(int i) {

                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {

                        }
                    })
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient.connect();
        }
    }

    /**
     * Fully stops tracking. The client reference is cleared, so onResume will not restart it, and
     * the marker is removed so the next start creates a new one.
     */
    private void stopListeningLocationUpdates() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }

        if (mMyLocation != null) {
            mMyLocation.remove();
            mMyLocation = null;
        }
    }

    /**
     * Runs 200 ms later on the main thread. With unit id -1 and no notification id, it fits all
     * unit markers with 100 px padding and closes the cluster menu. Otherwise it stores the unit
     * and zooms to 16 on its position.
     */
    @Override
    public void updateActiveUnit() {
        if (mHandler == null) {
            mHandler = new Handler();
        }
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                long unitId = getArguments().getLong("unit_id_key", 0);
                if (unitId == -1) {
                    mUnit = null;

                    // If notification exists, we need to center into it. If there is no notification
                    // center to all units.
                    long notificationId = getArguments().getLong("notification_id_key", -1);
                    if (notificationId == -1) {
                        // Get units locations and center map to include all positions.
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        int count = 0;
                        for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                            UnitMarker unitMarker = entry.getValue();
                            LatLng latLng = unitMarker.getLatLng();
                            builder.include(latLng);
                            count++;
                        }
                        // The bounds are fitted only when there are at least two markers. With 0
                        // or 1 the camera is left alone.
                        if (count > 1) {
                            try {
                                changeCameraWithMaxZoom(CameraUpdateFactory.newLatLngBounds(builder.build(), 100), true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (mActivity != null) {
                        ((MainActivity) mActivity).getFrontMapFragment().closeClusterMenu();
                    }
                } else {
                    Item item = Session.getInstance().getItem(unitId);
                    // If the id is not a loaded Unit, mUnit keeps its previous value.
                    if (item != null && item instanceof Unit) {
                        mUnit = (Unit) item;
                        Position position = mUnit.getPosition();
                        if (position != null) {
                            try {
                                changeCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(position.getLatitude(),
                                        position.getLongitude()), MAX_MAP_CENTER_ZOOM), true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }, 200);
    }

    /**
     * True only when arguments exist and the unit id is exactly -1; the default 0 counts as
     * single-unit mode.
     */
    @Override
    public boolean isCenterOnAllUnitsMode() {
        if (getArguments() != null) {
            long unitId = getArguments().getLong("unit_id_key", 0);
            if (unitId == -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Zooms to 16 on the unit's last position without changing mUnit. It does nothing when the
     * item is missing or has no position.
     */
    @Override
    public void centerOnUnit(long unitId) {
        Item item = Session.getInstance().getItem(unitId);
        if (item != null) {
            Unit unit = (Unit) item;
            Position position = unit.getPosition();
            if (position != null) {
                changeCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(position.getLatitude(),
                        position.getLongitude()), MAX_MAP_CENTER_ZOOM), true);
            }
        }
    }

    @Override
    public void setMenuButtonVisibility(boolean isVisible) {
        if (mMenuButton != null) {
            // INVISIBLE rather than GONE keeps the button's layout space.
            mMenuButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Centers at zoom 16 with the bottom padding reduced by half the pin height.
     */
    public void centerMapWithMarkerPadding(LatLng latLng) {
        centerMapWithCustomPadding(latLng, 0, 0, 0, -mDefaultMapMarker.getIntrinsicHeight() / 2);
    }

    /**
     * The offsets are added to the base padding only around this camera call, and the base padding
     * is set again straight after. Skipped until the map exists.
     */
    public void centerMapWithCustomPadding(LatLng latLng, final int leftOffset, final int topOffset,
                                           final int rightOffset, final int bottomOffset) {
        if (mHandler != null) {
            final LatLng finalLatLng = latLng;
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    /**
                     * Is map was already created, otherwise it might crash.
                     */
                    if (mMap != null) {
                        mMap.setPadding(mLeftPadding + leftOffset, mTopPadding + topOffset,
                                mRightPadding + rightOffset, mBottomPadding + bottomOffset);

                        changeCamera(CameraUpdateFactory.newLatLngZoom(finalLatLng, MAX_MAP_CENTER_ZOOM), true);

                        mMap.setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
                    }
                }
            });
        }
    }

    /**
     * Same temporary padding as centerMapWithCustomPadding, but the camera only pans and keeps the
     * current zoom.
     */
    public void centerMapWithCustomPaddingWithoutZooming(LatLng latLng, final int leftOffset, final int topOffset,
                                                         final int rightOffset, final int bottomOffset) {
        if (mHandler != null) {
            final LatLng finalLatLng = latLng;
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    /**
                     * Is map was already created, otherwise it might crash.
                     */
                    if (mMap != null) {
                        mMap.setPadding(mLeftPadding + leftOffset, mTopPadding + topOffset,
                                mRightPadding + rightOffset, mBottomPadding + bottomOffset);

                        changeCamera(CameraUpdateFactory.newLatLng(finalLatLng), true);

                        mMap.setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
                    }
                }
            });
        }
    }

    /**
     * Removes the unit listener from every unit in the session, including units without a marker.
     * It then removes all unit and cluster markers and the stay and trip drawings, without showing
     * markers again. Any exception stops the cleanup and is only printed.
     */
    @Override
    public void clearMapResources() {
        try {
            Collection<Unit> items = Session.getInstance().getItems(Unit.class);
            if (items != null) {
                for (Unit unit : items) {
                    unit.removeListener(mUnitEventHandler, Unit.events.changePosition, ItemIcon.events.changeIcon,
                            Item.events.itemDeleted, Item.events.changeName);
                }
            }
            if (mUnitMarkers != null) {
                for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                    UnitMarker unitMarker = entry.getValue();
                    unitMarker.remove();
                }
                mUnitMarkers.clear();
            }
            if (mMarkerClusters != null) {
                for (UnitMarkerCluster unitMarkerCluster : mMarkerClusters) {
                    unitMarkerCluster.remove();
                }
                mMarkerClusters.clear();
            }
            clearStay(false);
            clearTrip(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addTimelineEvent(PopupEventEntity entity, int eventHash, OnAttachEventListener listener) {
        // Timeline calls do nothing until onMapReady has created the helper.
        if (timelineMapHelper != null) {
            timelineMapHelper.addTimelineEvent(entity, eventHash, listener);
        }
    }

    @Override
    public void removeTimelineEvent(boolean clearAll, int eventHash) {
        if (timelineMapHelper != null) {
            timelineMapHelper.removeTimelineEvent(clearAll, eventHash, true);
        }
    }

    @Override
    public void showTimelineEvent() {
        // Without timeline events, the map falls back to centering on the active unit, if there is
        // one.
        if (timelineMapHelper != null && timelineMapHelper.getSize() > 0) {
            timelineMapHelper.showMapItems();
        } else {
            if (mUnit != null) {
                centerOnUnit(mUnit.getId());
            }
        }
    }

    @Override
    public void hideTimelineEvent() {
        if (timelineMapHelper != null) {
            timelineMapHelper.hideMapItems();
        }
    }

    @Override
    public void changeTimelineVisibilityStatus(boolean isVisible) {
        isTimelineVisible = isVisible;
    }

    @Override
    public void centerOnEvent(PopupEventEntity event) {
        if (timelineMapHelper != null) {
            timelineMapHelper.centerOnEvent(event);
        }
    }

    /**
     * Map resources are cleared while mMap is still set. Then the handlers are emptied and nulled,
     * so later posts are skipped by their null checks. The pin bitmap is recycled, and the map
     * view is destroyed last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        clearMapResources();

        if (mTileCache != null) {
            try {
                mTileCache.close();
            } catch (IOException ignored) { }
        }

        // Pending track redraws and polyline builds are dropped before the handlers are nulled, so
        // none of them runs against a destroyed map.
        mDrawTracksQueue.removeCallbacksAndMessages(null);
        mDrawTracksQueue = null;

        mDrawTripsHandler.removeCallbacksAndMessages(null);
        mDrawTripsHandler = null;

        // After recycling, the drawable is set to null so its bitmap cannot be used again.
        if(mDefaultMapMarker != null) {
            if(mDefaultMapMarker instanceof BitmapDrawable) {
                ((BitmapDrawable)mDefaultMapMarker).getBitmap().recycle();
            }
            mDefaultMapMarker = null;
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if (mUnitMarkers != null) {
            mUnitMarkers.clear();
        }

        if (mMarkerClusters != null) {
            mMarkerClusters.clear();
        }

        if (mShowScaleLineTimer != null) {
            mShowScaleLineTimer.removeMessages(MSG_DRAW_TRACK_ADD_TO_QUEUE);
        }

        if (mMap != null) {
            mMap = null;
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    private void setUpMap() {
        // Padding set before the map was ready is applied now. All-zero padding is skipped.
        if (mLeftPadding != 0 || mTopPadding != 0 || mRightPadding != 0 || mBottomPadding != 0) {
            mMap.setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
        }

        // Init map layer, controls and camera listener.
        initMapLayer(MAP_LAYER_NONE);
        initMapControls();
        registerMapListener();

        mMap.setOnMapLongClickListener(new MapboxMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng point) {
                // A long press hands the point and the current zoom, truncated to an int, to
                // Utils.showMap.
                Utils.showMap(getActivity(), point.getLatitude(), point.getLongitude(), mMap != null ? (int) mMap.getCameraPosition().zoom : 0);
            }
        });

    }

    /**
     * With removeFromList false the entry stays in mUnitMarkers, and the caller removes it.
     * Failures are printed and ignored.
     */
    private void removeUnit(Unit unit, boolean removeFromList) {
        try {
            unit.removeListener(mUnitEventHandler, Unit.events.changePosition,
                    ItemIcon.events.changeIcon, Item.events.itemDeleted, Item.events.changeName);
            if (mUnitMarkers.containsKey(unit)) {
                UnitMarker unitMarker = mUnitMarkers.get(unit);
                unitMarker.remove();
            }
            if (removeFromList) {
                mUnitMarkers.remove(unit);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showTooManyUnitsAlert() {
        // A new dialog is built only when none exists or the previous one is no longer showing.
        if (mTooManyUnitsAlertDialog == null || (mTooManyUnitsAlertDialog != null && !mTooManyUnitsAlertDialog.isShowing())) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.too_many_units_to_display)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
            mTooManyUnitsAlertDialog = builder.create();
            mTooManyUnitsAlertDialog.setCancelable(true);
            mTooManyUnitsAlertDialog.show();
        }
    }

    /**
     * Brings mUnitMarkers in line with the session's units. It drops stale units, adds markers for
     * new ones, rebuilds all markers after a mode change, and resets clusters if the set changed.
     */
    private void initUnitsOnMap() {
        log.error("initUnitsOnMap " + mUnitMarkers.size());
        Collection<Unit> collection = Session.getInstance().getItems(Unit.class);
        if (collection == null) {
            collection = new ArrayList<Unit>();
        }

        // More than 300 units switches to RESTRICT: 301 units gives RESTRICT, 300 gives REGULAR.
        if (collection.size() > UNITS_NUMBER_ALERT) {
            mMapMode = MapMode.RESTRICT;
        } else {
            mMapMode = MapMode.REGULAR;
        }

        /**
         * Show the message about large amount of units if:
         * - user didn't see the alert at all
         * - there were no large amount of units, and now is large
         */
        if (mMapMode == MapMode.RESTRICT) {
            // The alert shows if it was never shown (a flag in MemoryCache), or if the mode
            // differs from the last initialisation. A fragment's first initialisation counts as
            // different, because mInitMapMode starts null.
            if (!MemoryCache.mapRestrictIconsAlertWasShown || mInitMapMode != mMapMode) {
                showTooManyUnitsAlert();
                MemoryCache.mapRestrictIconsAlertWasShown = true;
            }
        }

        // Hash of the map's string form before the update. A different hash afterwards means the
        // marker set changed, and the old clusters are removed.
        long unitsListHash = mUnitMarkers.toString().hashCode();

        boolean showIcons = false;
        if (Session.getInstance().getCurrUser() != null) {
            showIcons = Session.getInstance()
                    .getCurrUser()
                    .getCustomProperty("m_ui", "1")
                    .equals("1");
        }
        int w = (int) (60 * mDensity);
        // Holds the collection's monitor while diffing against it and creating markers.
        synchronized (collection) {

            if (mUnitMarkers.size() > 0) {
                List<Unit> removeList = new ArrayList<>();

                Set<Map.Entry<Unit, UnitMarker>> entries = mUnitMarkers.entrySet();
                // Units no longer in the session are collected first and removed afterwards, so
                // the entry set is not modified while it is being iterated.
                for (Entry<Unit, UnitMarker> entry : entries) {
                    if (!collection.contains(entry.getKey())) {
                        removeList.add(entry.getKey());
                    }
                }

                for (Unit unit : removeList) {
                    removeUnit(unit, false);
                    mUnitMarkers.remove(unit);
                }
            }

            try {
                // Icons are rebuilt from the bitmaps on every call. If that fails, the drawable
                // resources are used instead.
                mapUnitMotionDescriptor = IconFactory.getInstance(mActivity).fromBitmap(mUnitMotionBitmap);
                mapUnitStopDescriptor = IconFactory.getInstance(mActivity).fromBitmap(mUnitStopBitmap);
            } catch (Exception e) {
                e.printStackTrace();
                mapUnitMotionDescriptor = IconFactory.getInstance(mActivity).fromResource(R.drawable.unit_motion);
                mapUnitStopDescriptor = IconFactory.getInstance(mActivity).fromResource(R.drawable.unit_stop);
            }
            for (Unit unit : collection) {
                // A marker is built when the unit has none, or for every unit when the mode
                // changed since the last run, so names and icons match the new mode.
                if (mInitMapMode != mMapMode || !mUnitMarkers.containsKey(unit)) {
                    unit.addListener(mUnitEventHandler, Unit.events.changePosition,
                            ItemIcon.events.changeIcon, Item.events.itemDeleted, Item.events.changeName);
                    Position position = unit.getPosition();
                    // Units without a position get the listener but no marker; their first
                    // position event creates it.
                    if (position != null) {
                        LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                        MarkerViewOptions markerOptions = new MarkerViewOptions()
                                .position(latLng)
                                .anchor(0.5f, 0.5f)
                                .flat(position.getSpeed() > 0)
                                .icon(position.getSpeed() > 0 ? mapUnitMotionDescriptor : mapUnitStopDescriptor);
                        MarkerViewOptions nameMarkerOptions = null;
                        boolean isDirectionVisible = false;
                        User user = Session.getInstance().getCurrUser();
                        if (position.getSpeed() > 0 && user != null) {
                            if ((Integer.valueOf(user.getCustomProperty("muf", "2")) & 2) == 2) {
                                isDirectionVisible = true;
                            }
                        }
                        if (mMapMode == MapMode.REGULAR) {
                            nameMarkerOptions = new MarkerViewOptions()
                                    .position(latLng)
                                    .anchor(0.5f, -1.5f)
                                    .icon(IconFactory.getInstance(mActivity)
                                            .fromBitmap(BitmapUtils.textAsBitmap(unit.getName(), mDensity,
                                                    mActivity.getResources().getColor(R.color.map_unit_marker_text))));
                        }
                        UnitMarker unitMarker = new UnitMarker(getActivity(), markerOptions, mMovementArrow, nameMarkerOptions);

                        // Do not load icon for light mode map.
                        if (showIcons && mMapMode == MapMode.REGULAR) {
                            // Remote icons are loaded only in REGULAR mode with "m_ui" on.
                            Picasso.with(getActivity()).load(unit.getIconUrl(w)).into(unitMarker);
                        }
                        // With remote icons, "img_rot" equal to "1" rotates the icon by the
                        // course. Otherwise only the arrow gets the course.
                        if (showIcons && mMapMode == MapMode.REGULAR) {
                            String isIconRotationEnabled = unit.getCustomProperty("img_rot", "0");
                            if (isIconRotationEnabled.equals("1")) {
                                unitMarker.updateDirectionAndVisibility(0, isDirectionVisible);
                                unitMarker.setRotation(position.getCourse());
                            } else {
                                unitMarker.updateDirectionAndVisibility(position.getCourse(), isDirectionVisible);
                            }
                        } else {
                            // Glyph markers are turned by the course only when the direction arrow
                            // would be visible, that is, when moving and bit 2 of "muf" is set.
                            unitMarker.setRotation(isDirectionVisible ? position.getCourse() : 0);
                        }
                        mUnitMarkers.put(unit, unitMarker);
                    }
                }
            }

            // Recorded so the next call can tell whether the mode changed.
            mInitMapMode = mMapMode;
        }

        if (mUnitMarkers.toString().hashCode() != unitsListHash) {
            log.error("remove old markers");
            if (mMarkerClusters != null) {
                for (UnitMarkerCluster unitMarkerCluster : mMarkerClusters) {
                    unitMarkerCluster.remove();
                }
                mMarkerClusters.clear();
            }
        }

        if (mEvent == null) {
            // Draw markers into a map.
            showMarkersOrClusters();
        }
    }

    /**
     * Init common map controls: map listeners, ui settings and so on.
     */
    private void initMapControls() {
        // Zoom is limited to 2–20, the limits prepareZoomButtons compares against. The built-in
        // compass, zoom controls, logo, attribution and my-location layer are off, since the
        // fragment supplies its own compass, zoom buttons and location marker.
        mMap.setMinZoomPreference(2);
        mMap.setMaxZoomPreference(20);

        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setLogoEnabled(false);
        mMap.getUiSettings().setAttributionEnabled(false);
        mMap.setMyLocationEnabled(false);

        // Deselection is posted so it runs after this click returns. A group opens the cluster
        // menu with its unit ids. A tap on a unit marker or its label switches to that unit.
        // Returning true consumes every marker click.
        mMap.getMarkerViewManager().setOnMarkerViewClickListener(new MapboxMap.OnMarkerViewClickListener() {
            @Override
            public boolean onMarkerClick(@NonNull Marker marker, @NonNull View view, @NonNull MapboxMap.MarkerViewAdapter adapter) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mMap.deselectMarkers();
                    }
                });
                if (mMarkerClusters != null) {
                    for (UnitMarkerCluster unitMarkerCluster : mMarkerClusters) {
                        // Only the group's own marker is compared here; a single-unit entry falls
                        // through to the unit lookup below.
                        if (unitMarkerCluster.getMarker().equals(marker)) {
                            if (!unitMarkerCluster.isSingle()) {
                                List<UnitMarker> unitMarkers = unitMarkerCluster.getUnitMarkers();
                                List<Long> units = new ArrayList<>();
                                for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                                    if (unitMarkers.contains(entry.getValue())) {
                                        units.add(entry.getKey().getId());
                                    }
                                }
                                ((MainActivity) getActivity()).openClusterMarkersMenu(
                                        new com.google.android.gms.maps.model.LatLng(unitMarkerCluster.getLatLng().getLatitude(),
                                                unitMarkerCluster.getLatLng().getLongitude()), units);
                                centerMapWithCustomPaddingWithoutZooming(unitMarkerCluster.getLatLng(), 0, 0, 0,
                                        -mDefaultMapMarker.getIntrinsicHeight() / 2);
                                return true;
                            }
                        }
                    }
                }
                Unit tappedUnit = null;
                // The lookup matches either the unit's marker or its name label; if several match,
                // the last one in iteration order wins.
                for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                    if (entry.getValue().getMarker() != null && entry.getValue().getMarker().equals(marker)
                            ||
                            entry.getValue().getNameMarker() != null && entry.getValue().getNameMarker().equals(marker)
                            ) {
                        tappedUnit = entry.getKey();

                    }
                }
                // Selecting a unit first clears any displayed event, which brings the unit markers
                // back.
                if (tappedUnit != null) {
                    clearEventsOnMap();
                    ((MainActivity) getActivity()).closeClusterMarkersMenu();
                    centerMapWithMarkerPadding(marker.getPosition());
                    getAnalytics().onDidTapUnitOnMapEvent();
                    ((MainActivity) mActivity).switchToUnitAtMapAndSecondaryMenu(tappedUnit.getId(), null);
                }
                return true;
            }
        });
    }

    @Override
    public void initMapLayer(final int mapLayer) {
        // Passing null makes the geofence choice come from the "m_ge" property.
        initMapLayer(mapLayer, null);
    }

    /**
     * Init map layer. Based on layer custom property for current user.
     */
    public void initMapLayer(final int mapLayer, final Boolean showGeofences) {
        if (mHandler == null) {
            mHandler = new Handler();
        }

        // Posted to the main thread. It does nothing without a current user or a ready map, and
        // mMapLayerValue is updated only when it runs.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                User user = Session.getInstance().getCurrUser();
                if (user != null && mMap != null) {

                    mMapLayerValue = mapLayer;

                    // MAP_LAYER_NONE reads "m_ml", defaulting to entries[0]. An unparsable value
                    // becomes 11.
                    if (mMapLayerValue == MAP_LAYER_NONE) {
                        try {
                            mMapLayerValue = Integer.valueOf(user.getCustomProperty("m_ml", String.valueOf(mGoogleMapsLayersEntries[0])));
                        } catch (NumberFormatException e) {
                            mMapLayerValue = 11;
                        }
                    }

                    Uri.Builder uriBuilder = null;
                    if (isExternalStyleServerAvailable) {
                        uriBuilder = getExternalUriBuilder();
                    } else {
                        try {
                            // A new local style server is created each time the external one is
                            // unavailable. A construction IOException is printed, and the local
                            // URI is used anyway.
                            new MapBoxStyleServer();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        uriBuilder = getInternalUriBuilder();
                    }

                    if (mMapLayerValue == 1 || mMapLayerValue == 4 || mMapLayerValue == 3 || mMapLayerValue == 2) {
                        // Layer values 1 to 4 index this array: 1 gives "m", 2 "s", 3 "t" and 4
                        // "y". The device language is appended, so value 3 in a German locale
                        // yields the path google/t/de.
                        String satelliteType = new String[]{null, "m", "s", "t", "y"}[mMapLayerValue];
                        uriBuilder.appendPath("google")
                                .appendPath(satelliteType)
                                .appendPath(Locale.getDefault().getLanguage());
                    } else if (mMapLayerValue == mGoogleMapsLayersEntries[1]) {
                        uriBuilder.appendPath("osm");
                    } else if (mMapLayerValue == 21 || mMapLayerValue == 22 || mMapLayerValue == 23) {

                        String style;
                        switch (mMapLayerValue) {
                            case 21:
                                style = "streets-v9";
                                break;
                            case 22:
                                style = "satellite-v9";
                                break;
                            case 23:
                            default:
                                style = "satellite-streets-v9";
                                break;
                        }

                        uriBuilder.appendPath("mapbox")
                                .appendPath(style);

                        uriBuilder.appendQueryParameter("mat", getString(R.string.mapbox_access_token));
                    } else {
                        // Any other layer value uses this path with the density constant, the
                        // render GIS URL and the user id. The session id is added only for an
                        // internal GIS.
                        uriBuilder.appendPath("jalberix");
                        uriBuilder.appendQueryParameter("d", String.valueOf(MapUtils.getDensityConstant(mDensity)));
                        uriBuilder.appendQueryParameter("bgu", Session.getInstance().getBaseGisUrl(Session.GisType.RENDER));
                        uriBuilder.appendQueryParameter("uid", Session.getInstance().getCurrUser().getId().toString());
                        if (Session.getInstance().isInternalGis()) {
                            uriBuilder.appendQueryParameter("isid", Session.getInstance().getId());
                        }
                    }

                    boolean showGfs = false;
                    // A null argument reads "m_ge"; an explicit value, such as one from
                    // changeGeofencesVisibility, overrides the property.
                    if (showGeofences == null) {
                        if (Session.getInstance().getCurrUser() != null) {
                            showGfs = Session.getInstance()
                                    .getCurrUser()
                                    .getCustomProperty("m_ge", "0")
                                    .equals("1");
                        }
                    } else {
                        showGfs = showGeofences;
                    }
                    if (showGfs) {
                        // The random "r" value makes two successive geofence-enabled URLs differ.
                        // The base URL and session id are passed for rendering.
                        uriBuilder.appendQueryParameter("avl_render", "1")
                                .appendQueryParameter("r", String.valueOf((new Random()).nextInt()))
                                .appendQueryParameter("bu", Session.getInstance().getBaseUrl())
                                .appendQueryParameter("sid", Session.getInstance().getId());
                    }


                    mMap.setStyleUrl(uriBuilder.build().toString());
                }
            }
        });

    }

    /**
     * Set in setContent. setMapPadding and setTopMapControlsVisibility toggle it.
     */
    private View topMapControls;

    public void setTopMapControlsVisibility(boolean isVisible) {
        UIUtils.setVisibility(isVisible, topMapControls);
    }

    /**
     * @param isVisible - should names displayed on the map.
     */
    @Override
    public void changeUnitNamesVisibilityOnMap(boolean isVisible) {
        // Ignored in RESTRICT mode. If nothing is on the map it refreshes first, and that refresh
        // already draws names when "m_un" is on. Showing adds labels to single-unit entries only;
        // hiding removes labels from every unit marker.
        if (mMapMode == MapMode.RESTRICT) {
            return;
        }
        if (mMarkerClusters == null || mMarkerClusters.size() == 0) {
            refreshMarkersOrClusters();
        }
        if (isVisible) {
            for (UnitMarkerCluster unitMarkerCluster : mMarkerClusters) {
                if (unitMarkerCluster.isSingle()) {
                    if (unitMarkerCluster.getUnitMarker().getNameMarkerOptions() != null) {
                        MarkerView marker = mMap.addMarker(unitMarkerCluster.getUnitMarker().getNameMarkerOptions());
                        unitMarkerCluster.getUnitMarker().setNameMarker(marker); // Remember marker to remove later.
                    }
                }
            }
        } else {
            if (mUnitMarkers != null) {
                for (Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                    UnitMarker unitMarker = entry.getValue();
                    unitMarker.removeName();
                }
            }
        }
    }

    /**
     * @param isVisible - should icons displayed on the map.
     */
    @Override
    public void changeUnitIconsVisibilityOnMap(boolean isVisible) {
        // Ignored in RESTRICT mode. Showing loads each positioned unit's remote icon and applies
        // the rotation rules. Hiding removes the icon and falls back to the motion or stop glyph.
        if (mMapMode == MapMode.RESTRICT) {
            return;
        }
        log.error("changeUnitIconsVisibilityOnMap " + isVisible);
        int w = (int) (60 * mDensity);
        if (isVisible) {
            for (Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                Unit unit = entry.getKey();
                UnitMarker unitMarker = entry.getValue();

                Position position = unit.getPosition();
                if (position != null) {
                    boolean isDirectionVisible = false;
                    User user = Session.getInstance().getCurrUser();
                    if (position.getSpeed() > 0 && user != null) {
                        if ((Integer.valueOf(user.getCustomProperty("muf", "2")) & 2) == 2) {
                            isDirectionVisible = true;
                        }
                    }

                    // Icon width 60 * density, the same size as elsewhere.
                    Picasso.with(getActivity()).load(entry.getKey().getIconUrl(w)).into(entry.getValue());
                    String isIconRotationEnabled = unit.getCustomProperty("img_rot", "0");
                    if (isIconRotationEnabled.equals("1")) {
                        unitMarker.updateDirectionAndVisibility(0, isDirectionVisible);
                        unitMarker.setRotation(position.getCourse());
                    } else {
                        unitMarker.setRotation(0);
                        unitMarker.updateDirectionAndVisibility(position.getCourse(), isDirectionVisible);
                    }
                }
            }
        } else {
            for (Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                Unit unit = entry.getKey();
                UnitMarker unitMarker = entry.getValue();

                Position position = unit.getPosition();
                if (position != null) {
                    // The glyph fallback needs the icons from initUnitsOnMap; before that, markers
                    // are left unchanged.
                    if (mapUnitMotionDescriptor != null && mapUnitStopDescriptor != null) {
                        unitMarker.removeIcon();
                        if (unitMarker.getMarkerOptions(getActivity()) != null) {
                            unitMarker.getMarkerOptions(getActivity()).icon(position.getSpeed() > 0 ? mapUnitMotionDescriptor : mapUnitStopDescriptor);
                        }
                        if (unitMarker.getMarker() != null) {
                            unitMarker.getMarker().setIcon(position.getSpeed() > 0 ? mapUnitMotionDescriptor : mapUnitStopDescriptor);
                        }
                        unitMarker.setRotation(position.getSpeed() > 0 ? position.getCourse() : 0);
                    }
                }
            }
        }
    }

    /**
     * @param isGroup - should group units
     */
    @Override
    public void groupUnitsOnMap(boolean isGroup) {
        // An explicit flag overrides "m_gu" for this refresh only.
        showMarkersOrClusters(isGroup);
    }

    @Override
    public void changeGeofencesVisibility(boolean isVisible) {
        // Reloads the whole style, turning geofence rendering on or off explicitly.
        initMapLayer(MAP_LAYER_NONE, isVisible);
    }

    private void registerMapListener() {
        // Each camera change does five things: it debounces a track redraw, refreshes the scale
        // line, reclusters after zoom changes, checks whether followed location has left the
        // screen centre, and updates the zoom buttons.
        mMap.setOnCameraChangeListener(new MapboxMap.OnCameraChangeListener() {

            // Reused for every callback so no Matrix is allocated per camera change.
            Matrix matrix = new Matrix();

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Removing the pending message before re-sending keeps at most one redraw queued.
                if (mCurrentTripCoordinates != null && mDrawTracksQueue != null) {
                    mDrawTracksQueue.removeMessages(MSG_DRAW_TRACK_ADD_TO_QUEUE);
                    mDrawTracksQueue.sendEmptyMessageDelayed(MSG_DRAW_TRACK_ADD_TO_QUEUE, 100);
                }
                if (mScaleLine != null && mScaleLine.getVisibility() == View.VISIBLE) {
                    mScaleLine.invalidate();
                }
                if (mEvent == null) {
                    // Reclustering happens only without a displayed event and after more than 0.2
                    // zoom change since the last clustering.
                    if (Math.abs((double) mPrevReclusteringZoom - cameraPosition.zoom) > MIN_ZOOM_CHANGE_FOR_RECLUSTERING) {
                        showMarkersOrClusters();
                    }
                }
                // Only camera moves not started by changeCamera, such as gestures or the zoom
                // buttons, can switch following off.
                if (!mIsCameraAnimating) {
                    if (mGoogleApiClient != null) {
                        if (mLocationButton != null) {
                            Object tag = mLocationButton.getTag();
                            if (tag != null && tag instanceof LocationButtonState && ((LocationButtonState) tag).equals(LocationButtonState.TRACKING_AND_FOLLOWING)) {
                                if (mMyLocation != null && mMap != null) {
                                    // Screen rectangle of the visible region, built from its
                                    // south-west and north-east corners projected to pixels.
                                    PointF myLocationPoint = mMap.getProjection().toScreenLocation(mMyLocation.getPosition());
                                    VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
                                    PointF latLngBottomLeft = mMap.getProjection().toScreenLocation(new LatLng(visibleRegion.latLngBounds.getLatSouth(), visibleRegion.latLngBounds.getLonWest()));
                                    PointF latLngTopRight = mMap.getProjection().toScreenLocation(new LatLng(visibleRegion.latLngBounds.getLatNorth(), visibleRegion.latLngBounds.getLonEast()));
                                    RectF rect = new RectF(latLngBottomLeft.x, latLngTopRight.y, latLngTopRight.x, latLngBottomLeft.y);
                                    // Central part of the visible region in which my location is considered followed.
                                    float measurementSquareWidth = rect.width() * 0.3f;
                                    // Central square with 30% of each side. For a 1000 × 2000 px
                                    // rect it is 300 × 600 px, inset by 350 px and 700 px.
                                    float measurementSquareHeight = rect.height() * 0.3f;
                                    float measurementSquarePaddingX = (rect.width() - measurementSquareWidth) / 2;
                                    float measurementSquarePaddingY = (rect.height() - measurementSquareHeight) / 2;
                                    RectF screenRect = new RectF(
                                            rect.left + measurementSquarePaddingX,
                                            rect.top + measurementSquarePaddingY,
                                            rect.right - measurementSquarePaddingX,
                                            rect.bottom - measurementSquarePaddingY
                                    );
                                    // The square is rotated by the bearing about its centre, and
                                    // mapRect stores the bounding box of the rotated square, so a
                                    // rotated map gets a somewhat larger test area.
                                    matrix.setRotate((float) mMap.getCameraPosition().bearing, screenRect.centerX(), screenRect.centerY());
                                    matrix.mapRect(screenRect);
                                    // Outside the central area the button shows the recenter glyph
                                    // and later fixes stop moving the camera, until the button is
                                    // tapped again.
                                    if (!screenRect.contains(myLocationPoint.x, myLocationPoint.y)) {
                                        mLocationButton.setText(R.string.icon_center_location);
                                        mLocationButton.setTag(LocationButtonState.TRACKING_AT_BACKGROUND);
                                    }
                                }
                            }
                        }
                    }
                }
                prepareZoomButtons((float) cameraPosition.zoom);
            }
        });
    }

    /**
     * Exact comparison with the limits: at zoom 20 zoom-in is dimmed and disabled, while at 19.9
     * it stays enabled.
     */
    private void prepareZoomButtons(float currentZoom) {
        setEnabled(zoomIn, currentZoom != mMap.getMaxZoomLevel());
        setEnabled(zoomOut, currentZoom != mMap.getMinZoomLevel());
    }

    private void showCompass(CameraPosition position) {
        // Rotates the image by 360 - bearing about the drawable's centre, so a bearing of 90 turns
        // it 270 degrees.
        mCompass.setVisibility(View.VISIBLE);
        Matrix matrix = new Matrix();
        mCompass.setScaleType(ImageView.ScaleType.MATRIX);
        matrix.postRotate((float) (360.0 - position.bearing), mCompass.getDrawable().getBounds().width() / 2, mCompass.getDrawable().getBounds().height() / 2);
        mCompass.setImageMatrix(matrix);
    }

    private void hideCompass() {
        // Also cancels the 10 ms compass poll, so a hidden compass is not shown again by that
        // poll.
        if (mCompass != null) {
            mCompass.setVisibility(View.INVISIBLE);
        }
        if (mUpdateCompassHandler != null) {
            mUpdateCompassHandler.removeMessages(0);
        }
    }

    /**
     * Get map zoom level by LatLngBounds
     *
     * @param bounds LatLngBounds
     * @return zoom level
     */
    double getBoundsZoomLevel(LatLngBounds bounds) {
        // Projects the bounds' corners to pixels, with y flipped by the map height, and measures
        // their pixel spans. Each axis gets a scale of available pixels over span; the available
        // size is the map size minus 100 px plus padding on each side. The smaller scale is
        // converted to a zoom and clamped to the map limits. For example, 880 available pixels
        // over a 440 px span give scale 2.
        Projection projection = mMap.getProjection();
        UiSettings uiSettings = mMap.getUiSettings();
        int[] mapViewPadding = mMap.getPadding();

        RectF mapViewRect = new RectF(100, 100, 100, 100);
        RectF mapViewPaddingRect = new RectF(mapViewRect.left + mapViewPadding[0], mapViewRect.top + mapViewPadding[1],
                mapViewRect.right + mapViewPadding[2], mapViewRect.bottom + mapViewPadding[3]);

        PointF northEast = new PointF(-Float.MAX_VALUE, -Float.MAX_VALUE);
        PointF southWest = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);

        PointF point;

        float mapHeight = uiSettings.getHeight();

        for (LatLng latLng : bounds.toLatLngs()) {
            point = projection.toScreenLocation(latLng);

            southWest.x = Math.min(southWest.x, point.x);
            northEast.x = Math.max(northEast.x, point.x);
            southWest.y = Math.min(southWest.y, mapHeight - point.y);
            northEast.y = Math.max(northEast.y, mapHeight - point.y);
        }

        float longitudeDiff = northEast.x - southWest.x;
        float latitudeDiff = northEast.y - southWest.y;

        float resultScale;

        resultScale = (float) (uiSettings.getWidth() - mapViewPaddingRect.left - mapViewPaddingRect.right) / longitudeDiff;

        float scaleY = (float) (uiSettings.getHeight() - mapViewPaddingRect.top - mapViewPaddingRect.bottom) / latitudeDiff;
        if (scaleY < resultScale) {
            resultScale = scaleY;
        }

        double resultZoom = MathUtils.clamp(projection.calculateZoom(resultScale), (float)mMap.getMinZoomLevel(), (float)mMap.getMaxZoomLevel());

        return resultZoom;
    }

    /**
     * Draw event on the map and use event data to show related track to map.
     * NOTE: drawing execution is asynchronous and depends on {@code mAlgorithmsWorker} data queue.
     *
     * @param event event with parsed props and stays data.
     */
    @Override
    public void drawEvent(final Event event) {
        // Runs 300 ms later on the main thread and first clears any previous pin or track. Events
        // in other states only clear the old drawing and leave mEvent unchanged.
        if (mHandler != null) {

            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (mMap != null) {
                        clearStay(false);
                        clearTrip(false);
                        // A trip needs at least one track point. The camera update is saved on the
                        // event so setMapPadding can reapply it.
                        if (event.state == Event.STATE_TRIP && event.trackCoordinates != null && event.trackCoordinates.size() > 0) {
                            mCurrentTripCoordinates = event.trackCoordinates.getMapboxList();
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            builder.include(new LatLng(event.trackCoordinates.getMinLat(), event.trackCoordinates.getMinLon()));
                            builder.include(new LatLng(event.trackCoordinates.getMaxLat(), event.trackCoordinates.getMaxLon()));
                            LatLngBounds bounds = builder.build();
                            event.cameraUpdate = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(),
                                    (float) getBoundsZoomLevel(bounds));

                            mEvent = event;

                            // The redraw starts from the camera before this animation; the camera
                            // changes during the animation queue later redraws at the final zoom.
                            changeCameraWithMaxZoom((CameraUpdate) event.cameraUpdate, true);
                            redrawTrip(); // Draw track.
                        } else if (event.state == Event.STATE_PARKING || event.state == Event.STATE_NOTIFICATION || event.state == Event.STATE_LLS) {
                            // Show stay marker.
                            LatLng latLng = new LatLng(event.from.y, event.from.x);
                            // Stay-type events zoom to 16 on the start point, add a size-35 pin
                            // and hide unit markers.
                            event.cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, MAX_MAP_CENTER_ZOOM);
                            changeCamera((CameraUpdate) event.cameraUpdate, true);

                            mEvent = event;

                            MarkerOptions markerOptions = new MarkerOptions()
                                    .position(latLng)
                                    .icon(IconFactory.getInstance(mActivity).fromBitmap(getMarkerDrawableFromFont(35, R.string.icon_map_pin,
                                            R.color.map_pin_icon).getBitmap()));
                            mStay = mMap.addMarker(markerOptions);

                            hideShowMarkers(false);
                        }
                    }

                }
            }, 300);
        }
    }

    /**
     * On the main thread it reads the tolerance, the visible bounds and the zoom. Simplification
     * and clipping then run on the single worker. The worker ends by asking mDrawTripsHandler to
     * draw, and it adds start and end markers when they are missing.
     */
    public void redrawTrip() {
        if (mCurrentTripCoordinates != null && mCurrentTripCoordinates.size() > 0) {

            final double tolerance = getTolerance();
            // Captured in finals, so the worker keeps this track's points and cache even if
            // clearTrip replaces the fields meanwhile.
            final List<LatLng> tripCoordinates = mCurrentTripCoordinates;
            final Map<Integer, List<LatLng>> simplifyCache = mSimplifyCache;

            // Padding is dropped while the bounds are read, so clipping covers the whole screen
            // and not only the padded area.
            mMap.setPadding(0, 0, 0, 0);
            final LatLngBounds visibleRegionBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
            mMap.setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);

            // Get current zoom to as a key to cache.
            final float currentZoom = (float) mMap.getCameraPosition().zoom;

            // Add task to algorithms queue.
            mAlgorithmsWorker.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Simplify the track for the current zoom.
                        List<LatLng> simplifiedPoints;

                        // The cache key is the zoom rounded to the nearest integer: 12.4 and 11.6
                        // both use key 12, and 12.6 uses 13. clearTrip replaces the cache, so
                        // entries belong to the current track only.
                        if (simplifyCache.get(Math.round(currentZoom)) == null) {
                            try {
                                // StackOverflowError is an Error and would pass through the catch
                                // of Exception below, so it is caught on its own. Both failures
                                // post an error message and skip drawing.
                                simplifiedPoints = Algorithms.simplify(tripCoordinates, tolerance);
                            } catch (StackOverflowError e) {

                                e.printStackTrace();
                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Something wrong - stack overflow.
                                        UIUtils.showError(getActivity(), getResources().getString(R.string.error_drawing_event));
                                    }
                                });
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        UIUtils.showError(getActivity(), getResources().getString(R.string.error_drawing_event));
                                    }
                                });
                                return;
                            }

                            // Put simplified track to cache.
                            simplifyCache.put(Math.round(currentZoom), simplifiedPoints);
                        } else {
                            simplifiedPoints = simplifyCache.get(Math.round(currentZoom));
                        }

                        // Simplified tracks over 2000 points are clipped to the visible bounds,
                        // which can split them into several segments; 2500 points are clipped,
                        // 1800 are drawn whole as one segment.
                        if (simplifiedPoints.size() > ACCEPTABLE_POINTS_NUMBER) {
                            mTrip = Algorithms.clipBounds(visibleRegionBounds, simplifiedPoints);
                        } else {
                            mTrip = new ArrayList<>();
                            // Copy of the track points.
                            List<LatLng> list = new ArrayList<>(simplifiedPoints);
                            mTrip.add(list);
                        }

                        // The start and end markers use the simplified ends.
                        final LatLng startPoint = simplifiedPoints.get(0);
                        final LatLng finishPoint = simplifiedPoints.get(simplifiedPoints.size() - 1);

                        final Handler handler = mHandler;
                        // Markers are added only while the list is empty; clearTrip empties it, so
                        // each track gets one pair.
                        if (mPolylineMarkers.size() == 0 && handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MarkerView startMarker = null;
                                    MarkerView endTrackMarker = null;
                                    try {
                                        // Anchor (0, 1) puts each icon's bottom-left corner on the
                                        // point. If the bitmap icons fail, drawable resources are
                                        // used, and those markers get no explicit anchor.
                                        startMarker = mMap.addMarker(new MarkerViewOptions().anchor(0, 1).position(startPoint)
                                                .icon(IconFactory.getInstance(mActivity).fromBitmap(mTrackStartBitmap)));
                                        endTrackMarker = mMap.addMarker(new MarkerViewOptions().anchor(0, 1).position(finishPoint)
                                                .icon(IconFactory.getInstance(mActivity).fromBitmap(mTrackEndBitmap)));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        startMarker = mMap.addMarker(new MarkerViewOptions()
                                                .position(startPoint)
                                                .icon(IconFactory.getInstance(mActivity).fromResource(R.drawable.track_start)));
                                        endTrackMarker = mMap.addMarker(new MarkerViewOptions()
                                                .position(finishPoint)
                                                .icon(IconFactory.getInstance(mActivity).fromResource(R.drawable.track_end)));
                                    }
                                    mPolylineMarkers.add(startMarker);
                                    mPolylineMarkers.add(endTrackMarker);
                                }
                            });
                        }

                        // Remove and send together merge pending draw requests into a single
                        // polyline build.
                        if (mDrawTripsHandler != null) {
                            mDrawTripsHandler.removeMessages(MSG_DRAW_TRACK_REQUEST);
                            mDrawTripsHandler.sendEmptyMessage(MSG_DRAW_TRACK_REQUEST);
                        }

                        // Unit clusters are taken off the map while a track is shown.
                        hideShowMarkers(false);
                    } catch (Exception e) {
                        // Errors are shown on the main thread unless onDestroy has already cleared
                        // the handler.
                        Handler handler = mHandler;
                        if (handler == null) {
                            return;
                        }
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                UIUtils.showError(getActivity(), getResources().getString(R.string.error_drawing_event));
                            }
                        });
                    }

                }
            });
        }
    }

    /**
     * Removes the polylines, the track, the cached simplifications and the start and end markers.
     * The cache gets a new map, so a running worker writes only into the old one. With update,
     * unit markers are shown again.
     */
    private void clearTrip(boolean update) {
        try {
            if (mPolylineCache != null) {
                for (Polyline polyline : mPolylineCache) {
                    polyline.remove();
                }
                mPolylineCache.clear();
            }
            if (mCurrentTripCoordinates != null) {
                mCurrentTripCoordinates = null;
            }
            if (mSimplifyCache != null) {
                mSimplifyCache = new ConcurrentHashMap<>();
            }
            if (mPolylineMarkers != null) {
                for (Marker polylineMarker : mPolylineMarkers) {
                    polylineMarker.remove();
                }
                mPolylineMarkers.clear();
            }
            if (update) {
                hideShowMarkers(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the stay pin. With update, unit markers are shown again.
     */
    private void clearStay(boolean update) {
        try {
            if (mStay != null) {
                mStay.remove();
                mStay = null;
            }
            if (update) {
                hideShowMarkers(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearEventsOnMap() {
        // Does nothing without a displayed event. Setting mEvent to null lets camera changes and
        // unit events recluster again.
        if (mMap != null && mEvent != null) {
            if (mEvent.state == Event.STATE_PARKING || mEvent.state == Event.STATE_NOTIFICATION || mEvent.state == Event.STATE_LLS) {
                clearStay(true);
            } else if (mEvent.state == Event.STATE_TRIP) {
                clearTrip(true);
            }
            mEvent = null;
        }
    }

    @Override
    public void centerOnUnit(com.google.android.gms.maps.model.LatLng position, boolean withZoom) {
        // Any displayed event is cleared first. The Google Maps position is then converted to a
        // Mapbox LatLng and centered with the pin offset.
        clearEventsOnMap();
        if (withZoom) {
            centerMapWithCustomPadding(new LatLng(position.latitude, position.longitude), 0, 0, 0, -mDefaultMapMarker.getIntrinsicHeight() / 2);
        } else {
            centerMapWithCustomPaddingWithoutZooming(new LatLng(position.latitude, position.longitude), 0, 0, 0, -mDefaultMapMarker.getIntrinsicHeight() / 2);
        }
    }

    double getTolerance() {
        // Degree size of a 5 × 5 px square at the screen origin, taking the larger of the latitude
        // and longitude spans. For corners (55.000, 37.000) and (54.999, 37.002), the spans are
        // 0.001 and 0.002, so the tolerance is 0.002. The tolerance grows as the map zooms out.
        Projection projection = mMap.getProjection();
        LatLng latLng1 = projection.fromScreenLocation(new PointF(0, 0));
        LatLng latLng2 = projection.fromScreenLocation(new PointF(5, 5));
        double latDiff = Math.abs(latLng2.getLatitude() - latLng1.getLatitude());
        double lngDiff = Math.abs(latLng2.getLongitude() - latLng1.getLongitude());
        return Math.max(latDiff, lngDiff);
    }

    private void hideShowMarkers(final boolean show) {
        // Posted to the main thread. Showing goes through the usual marker or cluster refresh.
        // Hiding removes only the drawn entries, and mUnitMarkers is kept for the next show.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (show) {
                        showMarkersOrClusters();
                    } else {
                        if (mMarkerClusters != null) {
                            for (UnitMarkerCluster unitMarkerCluster : mMarkerClusters) {
                                unitMarkerCluster.remove();
                            }
                            mMarkerClusters.clear();
                        }
                    }
                }
            });
        }
    }

    private void showHideScaleLine(final boolean show) {
        // The view is made visible before fading in, so the 700 ms alpha animation can be seen.
        if (mScaleLine != null) {
            if (show) {
                mScaleLine.setVisibility(View.VISIBLE);
            }
            mScaleLine.animate().setDuration(700).alpha(show ? 1f : 0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // A fade-out hides the view only when the 700 ms fade finishes.
                    mScaleLine.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }
            });
        }
    }

    private void showMarkersOrClusters() {
        // A null choice means the "m_gu" property decides, with default "0".
        showMarkersOrClusters(null);
    }

    private void showMarkersOrClusters(final Boolean groupUnitsLocal) {
        // Posts to mHandler without a null check; the grouping decision and marker changes run on
        // the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log.error("showMarkersOrClusters");
                boolean groupUnits;
                if (groupUnitsLocal == null) {
                    groupUnits = false;
                    User currUser = Session.getInstance().getCurrUser();
                    if (currUser != null) {
                        groupUnits = currUser.getCustomProperty("m_gu", "0").equals("1");
                    }
                } else {
                    groupUnits = groupUnitsLocal;
                }

                // When grouping, clusters are recomputed for the current zoom. Old markers are
                // replaced only if MapboxUtils.clustersAreEqual reports a difference; otherwise
                // the old list is kept and the new one, never drawn, is discarded.
                if (groupUnits) {
                    List<UnitMarkerCluster> oldMarkerClusters = mMarkerClusters;
                    groupMarkersIntoClusters();
                    if (!MapboxUtils.clustersAreEqual(oldMarkerClusters, mMarkerClusters)) {
                        try {
                            log.error(oldMarkerClusters != null ? "remove old markers " + oldMarkerClusters.size() : "");
                            if (oldMarkerClusters != null) {
                                for (UnitMarkerCluster unitMarkerCluster : oldMarkerClusters) {
                                    unitMarkerCluster.remove();
                                }
                                oldMarkerClusters.clear();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        showClustersOnMap();
                    } else {
                        mMarkerClusters = oldMarkerClusters;
                    }
                } else {
                    // Without grouping, markers are drawn only when nothing is on the map;
                    // existing entries are not rebuilt here.
                    if (mMarkerClusters == null || mMarkerClusters.size() == 0) {
                        showMarkersOnMap();
                    }
                }
            }
        });
    }

    /**
     * Refresh map unit markers. Re-cluster if the "m_gu" user property is enabled.
     */
    public void refreshMarkersOrClusters() {
        // Runs directly on the calling thread. Unlike showMarkersOrClusters, it always removes the
        // current entries and draws new ones, even if nothing changed.
        boolean groupUnits = false;
        User currUser = Session.getInstance().getCurrUser();
        if (currUser != null) {
            groupUnits = currUser.getCustomProperty("m_gu", "0").equals("1");
        }
        if (groupUnits) {
            List<UnitMarkerCluster> oldMarkerClusters = mMarkerClusters;
            groupMarkersIntoClusters();
            if (oldMarkerClusters != null) {
                for (UnitMarkerCluster unitMarkerCluster : oldMarkerClusters) {
                    unitMarkerCluster.remove();
                }
                oldMarkerClusters.clear();
            }
            showClustersOnMap();
        } else {
            if (mMarkerClusters != null) {
                for (UnitMarkerCluster unitMarkerCluster : mMarkerClusters) {
                    unitMarkerCluster.remove();
                }
                mMarkerClusters.clear();
            }
            showMarkersOnMap();
        }
    }

    private void groupMarkersIntoClusters() {
        // Records the time and zoom used by the 5 s throttle and the 0.2 zoom threshold. Below
        // zoom 15 units are grouped, so 14.9 groups and 15.0 gives one entry per unit. Without a
        // camera position the list is left as it was.
        if (mMap != null && mMap.getCameraPosition() != null) {
            mLastReclusteringTime = System.currentTimeMillis();
            mPrevReclusteringZoom = (float) mMap.getCameraPosition().zoom;
            // Put units into clusters and show into a map. No cluster object are exists.
            mMarkerClusters = new ArrayList<UnitMarkerCluster>();
            if (mPrevReclusteringZoom < 15) {
                mMarkerClusters = Algorithms.groupMarkersIntoClusters(mUnitMarkers.values(),
                        mMap.getCameraPosition().zoom, mRawClusterBitmap, mDensity);
            } else {
                for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                    mMarkerClusters.add(new UnitMarkerCluster(entry.getValue(), mRawClusterBitmap, mDensity));
                }
            }
        }
    }

    /**
     * Refresh map unit variables, but without clustering. Show all markers as many as possible.
     */
    private void showMarkersOnMap() {
        // Put units into clusters and show into a map. No cluster object are exists.
        mMarkerClusters = new ArrayList<UnitMarkerCluster>();
        // One single-unit entry per marker, then all of them are drawn.
        for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
            mMarkerClusters.add(new UnitMarkerCluster(entry.getValue(), mRawClusterBitmap, mDensity));
        }
        showClustersOnMap();
    }

    /**
     * Add cluster markers to the map, with unit names if the "m_un" user property is enabled.
     */
    private void showClustersOnMap() {
        // Adds each entry's marker and remembers it, so remove() and the click handler can find it
        // later. Single-unit entries also get a name label when "m_un" (default "1") is on.
        if (mMarkerClusters != null && mMap != null) {
            log.error("add new markers " + mMarkerClusters.size());
            int showNames = 0;
            if (Session.getInstance().getCurrUser() != null) {
                showNames = Session.getInstance().getCurrUser().getCustomProperty(
                        "m_un", "1").equals("1") ? 1 : 0;
            }
            for (UnitMarkerCluster markerCluster : mMarkerClusters) {
                MarkerViewOptions markerOptions = markerCluster.getMarkerOptions(getActivity());
                MarkerView mapMarker = mMap.addMarker(markerOptions);
                markerCluster.setClusterMarker(mapMarker);

                if (showNames == 1 && markerCluster.isSingle() && markerCluster.getUnitMarker().getNameMarkerOptions() != null) {
                    MarkerView marker = mMap.addMarker(markerCluster.getUnitMarker().getNameMarkerOptions());
                    markerCluster.getUnitMarker().setNameMarker(marker);
                }
            }
        }
    }

    /**
     * Refresh cluster menu options if it is currently open. F.e. if unit has been selected for tracking, it's need to redraw
     * open cluster menu in order to change button icon from "Show on map" to "Stop tracking".
     */
    public void updateClusterMenu() {
        // Refreshes the front map fragment only while it exists and is visible.
        if (((MainActivity) getActivity()).getFrontMapFragment() != null) {
            if (((MainActivity) getActivity()).getFrontMapFragment().isVisible()) {
                ((MainActivity) getActivity()).getFrontMapFragment().update();
            }
        }
    }

    private BitmapDrawable getMarkerDrawableFromFont(int sizeSp, int iconResId, int colorResId) {
        return getMarkerDrawableFromFont(sizeSp, iconResId, colorResId, false);
    }

    /**
     * The color resource is resolved here and passed to MapboxUtils.getMarkerDrawable with the
     * size, glyph and border flag.
     */
    private BitmapDrawable getMarkerDrawableFromFont(int sizeSp, int iconResId, int colorResId, boolean withBorder) {
        return MapboxUtils.getMarkerDrawable(getActivity(), sizeSp, iconResId, getResources().getColor(colorResId), withBorder);
    }

    /**
     * Reads the four padding fields at each call, so the timeline helper always sees the latest
     * padding.
     */
    private class PaddingGetter implements TimelineMapHelper.PaddingsGetter {
        @Override
        public int[] getPaddings() {
            return new int[] {mLeftPadding, mTopPadding, mRightPadding, mBottomPadding};
        }
    }

    /**
     * Animates one zoom level in, keeping target, bearing and tilt. It bypasses changeCamera, so
     * this move can switch location following to background.
     */
    private class ZoomInClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (mMap != null) {
                CameraPosition cameraPosition = mMap.getCameraPosition();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(cameraPosition.target)
                        .zoom(cameraPosition.zoom + 1)
                        .bearing(cameraPosition.bearing)
                        .tilt(cameraPosition.tilt)
                        .build()));
            }
        }
    }

    /**
     * Animates one zoom level out with the same handling as zoom-in, also bypassing changeCamera.
     */
    private class ZoomOutClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (mMap != null) {
                CameraPosition cameraPosition = mMap.getCameraPosition();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(cameraPosition.target)
                        .zoom(cameraPosition.zoom - 1)
                        .bearing(cameraPosition.bearing)
                        .tilt(cameraPosition.tilt)
                        .build()));
            }
        }
    }

    private void setEnabled(View view, boolean enabled) {
        // A disabled button stays visible at 0.3 alpha and stops receiving clicks.
        view.setAlpha(enabled ? 1 : ZOOM_BUTTONS_ALPHA);
        view.setEnabled(enabled);
    }

}
