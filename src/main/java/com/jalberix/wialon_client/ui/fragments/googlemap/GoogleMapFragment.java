/*
 * Shows vehicle units on a Google map inside a fragment. It keeps one UnitMarker per session Unit
 * and places them either singly or grouped into clusters, which it redraws as the camera zoom
 * changes. Session, user and unit events arrive through EventHandler fields and are reposted to
 * mHandler, so map work runs on the main thread; unit position, icon, name and delete events
 * update mUnitMarkers in place. A selected trip event is simplified with DouglasPeuckerReducer on
 * a single worker thread, clipped when it is large, and handed back through mDrawTripsHandler,
 * which reuses cached polylines. The fragment also manages tile layers, a geofence overlay, a
 * fused-location marker with a follow mode, and the compass, scale line and zoom buttons, and most
 * map work waits for onMapReady because methods check mMap for null.
 */
package com.jalberix.wialon_client.ui.fragments.googlemap;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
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
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.VisibleRegion;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.model.map.UnitMarker;
import com.jalberix.wialon_client.model.map.UnitMarkerCluster;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.SecondaryMenuFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseMapFragment;
import com.jalberix.wialon_client.ui.views.CatchTouchFrameLayout;
import com.jalberix.wialon_client.ui.views.ScaleLine;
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
import com.jalberix.wialon_client.utils.maps.CachedTileProvider;
import com.jalberix.wialon_client.utils.maps.CohenSutherlandClipper;
import com.jalberix.wialon_client.utils.maps.DouglasPeuckerReducer;
import com.jalberix.wialon_client.utils.maps.GoogleMapUtils;
import com.jalberix.wialon_client.utils.maps.MapUtils;
import com.jalberix.wialon_client.utils.maps.clustering.DistanceBasedAlgorithm;
import com.squareup.picasso.Picasso;
import com.wialon.core.EventHandler;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.ItemIcon;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.messages.UnitData;
import com.wialon.remote.handlers.ResponseHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleMapFragment extends BaseMapFragment implements OnMapReadyCallback,
        FragmentCompat.OnRequestPermissionsResultCallback {

    /**
     * Zoom used when centring on a unit, an event or a cluster. It is also the cap that
     * changeCameraWithMaxZoom applies, so fitting a small area never zooms in past 16.
     */
    static final float MAX_MAP_CENTER_ZOOM = 16f;
    /**
     * In redrawTrip, a simplified track with more points than this is clipped to the visible
     * bounds. A shorter track is drawn whole as a single polyline.
     */
    static final int ACCEPTABLE_POINTS_NUMBER = 2000;

    private static Logger log = LoggerFactory.getLogger(GoogleMapFragment.class);

    /**
     * Set by groupMarkersIntoClusters. mServerUpdatedHandler skips re-clustering when the last run
     * was within 5000 ms. The field is static, so every instance of this fragment shares it.
     */
    private static long mLastReclusteringTime;

    private static final int mMapIconExtraPadding = 16;

    /**
     * Passed to initMapLayer to mean "read the layer from the user's m_ml property" instead of
     * using the value given.
     */
    private static final int MAP_LAYER_NONE = -1;
    /**
     * A camera change whose zoom differs from the zoom of the last clustering by this much or less
     * does not trigger showMarkersOrClusters.
     */
    private static final float MIN_ZOOM_CHANGE_FOR_RECLUSTERING = 0.2f;
    /**
     * Alpha of a disabled zoom button. registerMapListener also uses it as the fraction of the
     * visible width and height kept as the central box for the location-marker check.
     */
    private static final float ZOOM_BUTTONS_ALPHA = 0.3f;
    /**
     * The scale line fades out once this long has passed since the last touch. mShowScaleLineTimer
     * checks the time once per second.
     */
    private static final int SCALE_LINE_SHOW_TIME_MILLIS = 5000;
    /**
     * Request code matched in onRequestPermissionsResult to recognise the location permission
     * request.
     */
    private static final int REQUEST_LOCATION_PERMISSIONS_CODE = 1;

    /**
     * What codes for the two track handlers. Before sending a new message, each handler removes
     * any queued copy of its code, so only the latest request is pending.
     */
    private static final int MSG_DRAW_TRACK_ADD_TO_QUEUE = 0;
    private static final int MSG_DRAW_TRACK_REQUEST = 1;

    /**
     * A session with more units than this switches the map to RESTRICT mode. That mode drops name
     * markers and downloaded icons and shows the too-many-units alert.
     */
    private static final int UNITS_NUMBER_ALERT = 300;

    /**
     * Main-thread handler for deferred map work. onPause removes its pending callbacks and
     * onDestroy sets it to null; updateActiveUnit and initMapLayer create it again when it is
     * null.
     */
    private Handler mHandler;
    /**
     * Any message makes this handler call redrawTrip. Camera changes send it messages while a trip
     * is shown.
     */
    private Handler mDrawTracksQueue;
    /**
     * Applies the latest mTrip segments to the cached polylines on the main thread, after the
     * worker has published them.
     */
    private Handler mDrawTripsHandler;
    /**
     * One-second timer that reschedules itself. It shows the scale line while touches are recent
     * and fades it out once they stop.
     */
    private Handler mShowScaleLineTimer;
    /**
     * Created on each compass tap. It resends itself every 10 ms while the bearing is non-zero, so
     * the compass image keeps turning with the camera animation.
     */
    private Handler mUpdateCompassHandler;
    /**
     * Time of the last touch on the content layout. It stays 0 until the first touch, and at 0 the
     * scale-line timer does nothing.
     */
    private long mLastTouchTimeMillis;

    /**
     * Unit selected by the unit_id_key argument. It is null in all-units mode, where the argument
     * is -1.
     */
    private Unit mUnit;
    private AlertDialog mTooManyUnitsAlertDialog;

    /**
     * One marker per session Unit that has a known position. Every cluster rebuild and
     * marker-click lookup reads this map. It is a HashMap keyed by Unit, so lookups depend on
     * Unit's equals and hashCode.
     */
    private Map<Unit, UnitMarker> mUnitMarkers = new HashMap<>();

    private GoogleMap mMap;
    /**
     * Built from the motion and stop bitmaps in initUnitsOnMap and null until then.
     * changeUnitIconsVisibilityOnMap checks for null before it falls back to them.
     */
    private BitmapDescriptor mapUnitMotionDescriptor;
    private BitmapDescriptor mapUnitStopDescriptor;


    /**
     * Screen density. It scales tile sizes, unit icon requests (60 × density) and the unit-name
     * text bitmaps.
     */
    private float mDensity;

    private ImageView mCompass;
    private TextView mLocationButton;
    /**
     * Marker for the device location. Creating it puts the location button into follow mode;
     * stopListeningLocationUpdates removes it.
     */
    private Marker mMyLocation;
    /**
     * Fused-location client, set only after location listening has started. onResume restarts
     * listening when this field is non-null, because onPause only disconnects the client and keeps
     * the reference.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Main tile overlay for layers that are not Google map types. Only the app's own tile branch
     * also sets mPreloadTileOverlay. The geofence overlay is separate and drawn at zIndex 100.
     */
    private TileOverlay mTileOverlay;
    private TileOverlay mPreloadTileOverlay;
    private TileOverlay mGeofencesTileOverlay;
    /**
     * Padding requested through setMapPadding. Code that changes the map padding for a single
     * camera move restores these values afterwards.
     */
    private int mLeftPadding;
    private int mTopPadding;
    private int mRightPadding;
    private int mBottomPadding;
    /**
     * Layer last applied by initMapLayer. onResume compares it with m_ml to decide whether the
     * tiles need reloading.
     */
    private int mMapLayerValue;
    /**
     * Disk cache wrapped around each tile provider when it could be opened; null otherwise. It is
     * closed in onDestroy.
     */
    private DiskLruCache mTileCache;
    /**
     * Layer ids read from resources. Entry 0 is the default when m_ml is absent, and entry 1
     * selects the OpenStreetMap provider.
     */
    private int[] mGoogleMapsLayersEntries;
    /**
     * Polylines reused for the trip. getPolylines grows this list, and a redraw that needs fewer
     * polylines empties the extra ones instead of removing them.
     */
    private List<Polyline> mPolylineCache = new ArrayList<>(0);
    /**
     * Start and finish markers of the trip on the map. Each redraw replaces them.
     */
    private List<Marker> mPolylineMarkers = new ArrayList<>();

    /* Track to show */
    private Event mEvent;
    /**
     * Pin marker for a parking, notification or LLS event, removed by clearStay.
     */
    private Marker mStay;
    /**
     * Segments produced on the worker thread for mDrawTripsHandler. The field is volatile so the
     * main thread reads the latest list.
     */
    private volatile List<List<LatLng>> mTrip;
    /**
     * Full coordinate list of the trip being shown. While it is non-null, camera changes queue
     * trip redraws.
     */
    private List<LatLng> mCurrentTripCoordinates;
    /**
     * Simplified tracks keyed by rounded zoom. The worker thread fills it, so it is a
     * ConcurrentHashMap. clearTrip swaps in a new map rather than clearing this one.
     */
    private Map<Integer, List<LatLng>> mSimplifyCache = new ConcurrentHashMap<>();
    /**
     * Pin drawable. Only its intrinsic height is used, as the offset when centring on a marker.
     */
    private Drawable mDefaultMapMarker;
    /**
     * A single thread, so trip simplifications run one at a time in the order they were requested.
     */
    private Executor mAlgorithmsWorker = Executors.newSingleThreadExecutor();

    /**
     * Bitmaps decoded or drawn once in onCreate and shared by every marker and cluster.
     */
    private Bitmap mRawClusterBitmap;
    private Bitmap mMovementArrow;
    private Bitmap mUnitMotionBitmap;
    private Bitmap mUnitStopBitmap;
    private Bitmap mTrackStartBitmap;
    private Bitmap mTrackEndBitmap;

    private View zoomContainer;
    private View zoomOut;
    private View zoomIn;

    private View mMenuButton;
    private View topMapControls;

    private ScaleLine mScaleLine;

    /**
     * Zoom at the last clustering. registerMapListener compares each new camera zoom against it.
     */
    private float mPrevReclusteringZoom;
    /**
     * True until setMapPadding first centres on mUnit with a zoom. After that, padding changes
     * that leave left and right untouched only pan the camera.
     */
    private boolean mFirstMapZooming = true;

    /**
     * Set by the owner. While it is true and timeline items are on the map, position updates of
     * mUnit do not re-centre the camera.
     */
    private boolean isTimelineVisible;
    private View mContentView;
    /**
     * Created in onMapReady and null before then, so every timeline method checks it first.
     */
    private TimelineMapHelper timelineMapHelper;

    private View mBottomControls;

    /**
     * Height of the zoom-in button, read once the button has a non-zero height. setMapPadding uses
     * it to decide whether the top controls fit.
     */
    private int zoomInHeight;

    /**
     * REGULAR draws unit names and downloaded unit icons. RESTRICT, used when there are many
     * units, draws only the motion and stop bitmaps, with no names.
     */
    private enum MapMode {
        REGULAR,
        RESTRICT
    }

    private MapMode mMapMode = MapMode.REGULAR;
    /**
     * Mode used by the previous initUnitsOnMap pass. When it equals the current mode, existing
     * markers are kept; otherwise every marker is rebuilt.
     */
    private MapMode mInitMapMode;

    /**
     * Markers currently placed on the map; each cluster holds either one unit or a group. Null
     * until the first placement.
     */
    private List<UnitMarkerCluster> mMarkerClusters;

    private final Map<Integer, Object> MAP_OBJECTS = new HashMap<>();

    /**
     * Stores the map and sets it up. After 200 ms, and only if the fragment is still attached, it
     * loads unit markers and focuses the active unit.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        log.error("onMapReady");
        mMap = googleMap;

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
        // The helper is created after setUpMap, so timeline calls made before the map is ready
        // fall through their null checks. It reads the paddings through a callback, so each call
        // sees the current field values.
        timelineMapHelper = new TimelineMapHelper(this, mMap, new TimelineMapHelper.PaddingsGetter() {
            @Override
            public int[] getPaddings() {
                return new int[]{mLeftPadding, mTopPadding, mRightPadding, mBottomPadding};
            }
        });
    }

    /**
     * Reloads the tile layer and geofences for a new session. After 200 ms, if the fragment is
     * visible, it rebuilds the unit markers. Any exception is printed and ignored.
     */
    @Override
    public void onNewSession() {
        try {
            log.error("onNewSession");
            initMapLayer(MAP_LAYER_NONE);
            initGeofencesOnMap();
            if (mHandler != null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isVisible())
                            initUnitsOnMap();
                    }
                }, 200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares everything that needs neither a view nor a map: handlers, layer ids, the tile cache
     * and the marker bitmaps.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialising the Maps SDK here lets BitmapDescriptorFactory and the marker code run
        // before getMapAsync has delivered the map.
        MapsInitializer.initialize(getActivity().getApplicationContext());
        log.error("onCreate");
        mDensity = getResources().getDisplayMetrics().density;
        mHandler = new Handler();

        mGoogleMapsLayersEntries = getResources().getIntArray(R.array.google_maps_layers_entries);

        mDefaultMapMarker = getMarkerDrawableFromFont(35, R.string.icon_map_pin, R.color.map_pin_icon);

        mTileCache = GoogleMapUtils.openDiskCache(getActivity());

        mDrawTracksQueue = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                redrawTrip();
            }
        };

        // Example: with 3 cached polylines and 2 segments, polylines 0 and 1 receive the segments
        // and polyline 2 gets an empty list. getPolylines grows the cache to at least the segment
        // count, so the size check passes whenever the map exists.
        mDrawTripsHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // mTrip is read once into a local, so a newer worker result cannot replace the
                // list partway through the loop.
                final List<List<LatLng>> trip = mTrip;
                final List<Polyline> polylines = getPolylines(trip.size());
                if (polylines.size() >= trip.size()) {
                    for (int i = 0; i < trip.size(); ++i) {
                        final List<LatLng> l = trip.get(i);
                        polylines.get(i).setPoints(l);
                    }
                    if (polylines.size() > trip.size()) { //old polylines should be cleaned
                        final List<Polyline> unused = polylines.subList(trip.size(), polylines.size());
                        clearUnusedPolylines(unused);
                    }
                }
            }
        };
        // While the last touch is within 5000 ms, the timer shows the line if it is hidden and
        // checks again in 1000 ms. After that it fades the line out and stops. With no touch yet
        // (time 0), nothing happens.
        mShowScaleLineTimer = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (mScaleLine != null && mLastTouchTimeMillis > 0)
                    if ((System.currentTimeMillis() - mLastTouchTimeMillis) > SCALE_LINE_SHOW_TIME_MILLIS) {
                        showHideScaleLine(false);
                        mShowScaleLineTimer.removeMessages(0);
                    } else {
                        if (mScaleLine.getVisibility() != View.VISIBLE) {
                            showHideScaleLine(true);
                        }
                        mShowScaleLineTimer.sendEmptyMessageDelayed(0, 1000);
                    }
            }
        };

        mRawClusterBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.group);
        mMovementArrow = BitmapFactory.decodeResource(getResources(), R.drawable.movement_arrow);

        // The motion and stop icons are drawn with a white outline. They back the descriptors used
        // when downloaded icons are off or the map is in RESTRICT mode.
        mUnitMotionBitmap = getMarkerDrawableFromFont(20, R.string.icon_unit_motion, R.color.move_icon_color, true).getBitmap();
        mUnitStopBitmap = getMarkerDrawableFromFont(20, R.string.icon_unit_stop, R.color.stop_icon_color, true).getBitmap();

        mTrackStartBitmap = getMarkerDrawableFromFont(25, R.string.icon_track_start, R.color.map_unit_markers).getBitmap();
        mTrackEndBitmap = getMarkerDrawableFromFont(25, R.string.icon_track_end, R.color.map_unit_markers).getBitmap();
    }

    /**
     * Builds the content view, or reuses the one kept from before, and wires up the map, the
     * controls and the touch tracking. Zoom controls and the scale-line alignment are set up on
     * every call.
     */
    @Override
    protected View setContent(LayoutInflater layoutInflater, ViewGroup container) {

        // On API 25 and below, a view built earlier is detached from its old parent and reused, so
        // the map fragment and its listeners survive; only the menu click listener is set again.
        // On the first call or on newer APIs, the layout is inflated.
        if (mContentView != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            ((ViewGroup) mContentView.getParent()).removeView(mContentView);
            mMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) mActivity).toggleMenu(v);
                }
            });
            mContentView.requestLayout();
        } else {
            if (layoutInflater == null)
                layoutInflater = LayoutInflater.from(getActivity());
            mContentView = layoutInflater.inflate(R.layout.fragment_google_map, container, false);
            ((CatchTouchFrameLayout) mContentView).registerMapFrameLayoutListener(new CatchTouchFrameLayout.CatchTouchFrameLayoutListener() {
                @Override
                public void onTouch(MotionEvent ev) {
                    mLastTouchTimeMillis = System.currentTimeMillis();

                    if (mScaleLine != null && mScaleLine.getVisibility() != View.VISIBLE)
                        mShowScaleLineTimer.sendEmptyMessageDelayed(0, 200);

                    if (mScaleLine != null && mScaleLine.getVisibility() == View.VISIBLE)
                        mScaleLine.invalidate();

                    if (mMap != null) {
                        if (mCompass != null) {
                            CameraPosition cp = mMap.getCameraPosition();
                            if (cp != null) {
                                if (cp.bearing != 0) {
                                    showCompass(cp);
                                }
                            }
                        }
                    }
                }
            });

            // Below Lollipop the nested map fragment is found through the fragment manager; from
            // Lollipop on, through the child fragment manager. getMapAsync later calls onMapReady.
            final MapFragment map = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    ? ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
                    : ((MapFragment) getChildFragmentManager().findFragmentById(R.id.map));
            map.getMapAsync(GoogleMapFragment.this);

            mScaleLine = (ScaleLine) mContentView.findViewById(R.id.scaleLine);
            if (mMap != null)
                mScaleLine.registerMap(mMap);

            topMapControls = mContentView.findViewById(R.id.topMapControls);

            mCompass = (ImageView) mContentView.findViewById(R.id.compass);
            // Pressing dims the compass. Releasing animates the camera back to bearing 0 and tilt
            // 0 at the same target and zoom. It then starts a loop that redraws the compass every
            // 10 ms while the map turns and hides it once the bearing reaches 0.
            mCompass.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            mCompass.setAlpha(0.6f);
                            break;
                        }

                        case MotionEvent.ACTION_UP: {
                            mCompass.setAlpha(1f);
                            final CameraPosition cp = mMap.getCameraPosition();
                            if (cp != null) {
                                CameraUpdate cu = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                                        .target(cp.target)
                                        .zoom(cp.zoom)
                                        .bearing(0)
                                        .tilt(0)
                                        .build());
                                changeCamera(cu, true);
                            }
                            mUpdateCompassHandler = new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    if (mMap != null)
                                        if (mCompass != null) {
                                            final CameraPosition cp = mMap.getCameraPosition();
                                            if (cp != null) {
                                                if (cp.bearing != 0) {
                                                    showCompass(cp);
                                                    if (mUpdateCompassHandler != null)
                                                        mUpdateCompassHandler.sendEmptyMessageDelayed(0, 10);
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
                        default:
                            break;
                    }
                    return true;
                }
            });

            mLocationButton = (TextView) mContentView.findViewById(R.id.location);
            mLocationButton.setTag(LocationButtonState.DISABLED);

            mBottomControls = mContentView.findViewById(R.id.bottom_controls);

            // Cycles through states on release, after hiding the scale line. DISABLED starts
            // location updates. TRACKING_AND_FOLLOWING stops them and removes the marker.
            // TRACKING_AT_BACKGROUND returns to following and moves the camera back to the marker.
            mLocationButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            mLocationButton.setAlpha(0.6f);
                            break;
                        }

                        case MotionEvent.ACTION_UP: {
                            mLocationButton.setAlpha(1f);
                            if (mShowScaleLineTimer != null)
                                mShowScaleLineTimer.removeMessages(0);
                            showHideScaleLine(false);
                            LocationButtonState state = (LocationButtonState) v.getTag();
                            if (state.equals(LocationButtonState.DISABLED)) {
                                startListeningLocationUpdates();
                            } else if (state.equals(LocationButtonState.TRACKING_AND_FOLLOWING)) {
                                //disable location listener
                                v.setTag(LocationButtonState.DISABLED);
                                ((TextView) v).setText(R.string.icon_units);

                                stopListeningLocationUpdates();
                            } else if (state.equals(LocationButtonState.TRACKING_AT_BACKGROUND)) {
                                //enable location to follow tracking location
                                v.setTag(LocationButtonState.TRACKING_AND_FOLLOWING);
                                ((TextView) v).setText(R.string.icon_fill_arrow);

                                // Moving the camera back to the marker with changeCamera true
                                // means a zoom-18 move, capped by changeCameraWithMaxZoom to
                                // MAX_MAP_CENTER_ZOOM.
                                updateMyLocationMarker(mMyLocation.getPosition(), true);
                            }

                            break;
                        }
                        default:
                            break;
                    }
                    return true;
                }
            });

            mMenuButton = mContentView.findViewById(R.id.menu_button_container);
        }

        // Shows the notifications dot only when the current user has unread notifications for the
        // current server.
        final User user = Session.getInstance().getCurrUser();
        if (user != null) {

            final int unreadCount = NotificationsDbHelper.getInstance(mActivity)
                    .getUnreadNotificationsCount(PushUtils.getCurrentServerHashCode(), user.getId());

            final View indicator = mContentView.findViewById(R.id.notifications_indicator);
            if (indicator != null) {
                indicator.setVisibility(unreadCount == 0 ? View.GONE : View.VISIBLE);
            }
        }

        zoomOut = mContentView.findViewById(R.id.zoomOut);
        zoomOut.setOnClickListener(new ZoomOutClickListener());

        zoomIn = mContentView.findViewById(R.id.zoomIn);
        zoomIn.setOnClickListener(new ZoomInClickListener());

        // With zoom controls hidden, the scale line is aligned to the parent's right and end edges
        // (-1 is RelativeLayout.TRUE). With them visible, the rule is cleared by passing 0.
        boolean isVisibleZoomControls = LocalSettings.isVisibleZoomControls(getActivity());

        android.view.ViewGroup.LayoutParams layoutParams = mScaleLine.getLayoutParams();
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutParams;
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, isVisibleZoomControls ? 0 : -1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                params.addRule(RelativeLayout.ALIGN_PARENT_END, isVisibleZoomControls ? 0 : -1);
        }

        UIUtils.setVisibility(isVisibleZoomControls, zoomIn, zoomOut);

        return mContentView;
    }

    /**
     * In single-unit mode it hides the menu button and shows the secondary menu; in all-units mode
     * it does the reverse. It subscribes to server updates and user property changes, which
     * onPause undoes.
     */
    @Override
    public void onResume() {
        super.onResume();

        log.error("onResume");

        // unit_id_key is -1 in all-units mode. A missing argument reads as 0 and counts as
        // single-unit mode.
        if (getArguments().getLong("unit_id_key", 0) != -1L) {
            setMenuButtonVisibility(false);

            if (mActivity != null)
                ((MainActivity) mActivity).setSecondaryMenuVisibility(true);
        } else {
            setMenuButtonVisibility(true);

            if (mActivity != null)
                ((MainActivity) mActivity).setSecondaryMenuVisibility(false);
        }

        if (mActivity != null)
            ((MainActivity) mActivity).setMenuTouchModeEnabled(false);

        if (Session.getInstance() != null) {
            Session.getInstance().addListener(mServerUpdatedHandler, Session.events.serverUpdated);
        }

        if (Session.getInstance().getCurrUser() != null) {
            Session.getInstance().getCurrUser().addListener(mUserHandler, Item.events.changeCustomProperty);
        }

        if (mActivity != null)
            ((MainActivity) mActivity).showFrontMapFragment();

        // If the user changed m_ml while the fragment was paused, the tile layer is reloaded. A
        // value that cannot be parsed falls back to 11, as in initMapLayer.
        if (mMap != null) {
            if (mHandler != null) {
                final User user = Session.getInstance().getCurrUser();
                int currMapLayerValue;
                try {
                    currMapLayerValue = Integer.valueOf(user.getCustomProperty("m_ml", String.valueOf(mGoogleMapsLayersEntries[0])));
                } catch (Exception e) {
                    currMapLayerValue = 11;
                }
                if (user != null && mMapLayerValue != currMapLayerValue)
                    initMapLayer(MAP_LAYER_NONE);

                // After 200 ms, and only if the fragment is visible, markers are refreshed. In
                // single-unit mode the unit is focused once when none is selected yet.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isVisible()) {
                            initUnitsOnMap();

                            if (getArguments() != null && getArguments().getLong("unit_id_key", 0) != -1L) {
                                if (mUnit == null)
                                    updateActiveUnit();
                            }
                        }
                    }
                }, 200);
            }
        }

        // Resumes location listening only if it had been started before onPause disconnected the
        // client.
        if (mGoogleApiClient != null)
            startListeningLocationUpdates();
    }

    /**
     * Reverses onResume. It restores the menus, removes the listeners, drops pending mHandler
     * work, hides the compass and disconnects the location client.
     */
    @Override
    public void onPause() {
        super.onPause();

        log.error("onPause");

        if (mActivity != null) {
            ((MainActivity) mActivity).setSecondaryMenuVisibility(false);
            ((MainActivity) mActivity).setMenuTouchModeEnabled(true);
        }

        if (Session.getInstance() != null) {
            Session.getInstance().removeListener(mServerUpdatedHandler, Session.events.serverUpdated);
        }

        if (Session.getInstance().getCurrUser() != null) {
            Session.getInstance().getCurrUser().removeListener(mUserHandler, Item.events.changeCustomProperty);
        }

        hideCompass();

        if (mActivity != null)
            ((MainActivity) mActivity).hideFrontMapFragment();

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
    }

    @Override
    protected BaseHeaderFragment.HeaderType getHeaderType() {
        return BaseHeaderFragment.HeaderType.EMPTY;
    }

    /**
     * Tag stored on the location button. In DISABLED there are no updates. In
     * TRACKING_AND_FOLLOWING each update also moves the camera. In TRACKING_AT_BACKGROUND each
     * update moves only the marker; this state is set when the marker leaves the central box after
     * a camera move.
     */
    private enum LocationButtonState {DISABLED, TRACKING_AND_FOLLOWING, TRACKING_AT_BACKGROUND}

    /**
     * Runs on the main thread, where -1 keeps that side's current padding. The bottom controls get
     * the same margins. The top controls are hidden unless the bottom padding is below view height
     * minus top padding minus 3.7 zoom-button heights. Example: view 1000 px, top 100, button 60
     * gives a limit of 678, so a bottom of 700 hides them.
     */
    @Override
    public void setMapPadding(final int left, final int top, final int right, final int bottom, final boolean changeCamera) {
        if (mHandler != null)
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (left != -1)
                        mLeftPadding = left;
                    if (top != -1)
                        mTopPadding = top;
                    if (right != -1)
                        mRightPadding = right;
                    if (bottom != -1)
                        mBottomPadding = bottom;

                    if (mMap != null) {
                        mMap.setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
                        if (mBottomControls!=null)
                            ((FrameLayout.LayoutParams) (mBottomControls).getLayoutParams()).setMargins(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
                        if (getView() != null) {
                            if (zoomInHeight == 0)
                                zoomInHeight = zoomIn.getHeight();
                            UIUtils.setVisibility(mBottomPadding < getView().getHeight() - mTopPadding - zoomInHeight * 3.7, topMapControls);
                        }
                    }

                    // Re-centres after a padding change: on the shown event, on mUnit, or by
                    // running updateActiveUnit again. When left and right are both -1, an event
                    // only pans to its start point instead of reapplying its stored camera update.
                    if (changeCamera) {
                        if (mEvent != null) {
                            try {
                                if ((left == -1 && right == -1)) {
                                    final CameraUpdate cb = CameraUpdateFactory.newLatLng(new LatLng(mEvent.from.y, mEvent.from.x));
                                    changeCamera(cb, true);
                                } else
                                    changeCamera((CameraUpdate) mEvent.cameraUpdate, true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (mUnit != null) {
                            final UnitData.Position pos = mUnit.getPosition();
                            if (pos != null) {
                                try {
                                    // No camera change while the secondary menu shows the timeline
                                    // tab. The first centring zooms to MAX_MAP_CENTER_ZOOM; later
                                    // changes that leave left and right untouched only pan.
                                    if (((MainActivity) getActivity()).getSecondaryMenuFragment().getCurrentTab() != SecondaryMenuFragment.TAB_TIMELINE_POSITION) {
                                        if ((left == -1 && right == -1) && !mFirstMapZooming)
                                            changeCamera(CameraUpdateFactory.newLatLng(new LatLng(pos.getLatitude(), pos.getLongitude())), true);
                                        else {
                                            changeCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pos.getLatitude(), pos.getLongitude()), MAX_MAP_CENTER_ZOOM), true);
                                            mFirstMapZooming = false;
                                        }

                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } else
                            updateActiveUnit();
                    }
                }
            });
    }

    @Override
    public void centerMap(double latitude, double longitude) {
        final LatLng latLng = new LatLng(latitude, longitude);
        centerMap(latLng);
    }

    /**
     * Posted to mHandler so the camera call runs on the main thread whichever thread calls it. The
     * current zoom is kept.
     */
    public void centerMap(final LatLng latLng) {
        if (mHandler != null)
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    changeCamera(CameraUpdateFactory.newLatLng(latLng), true);
                }
            });
    }

    @Override
    public void centerMapWithMarkerPadding(double lat, double lon) {
        final LatLng latLng = new LatLng(lat, lon);
        centerMapWithMarkerPadding(latLng);
    }

    @Override
    public void centerMapWithCustomPadding(double lat, double lon, int leftPx, int topPx, int rightPx, int bottomPx) {
        final LatLng latLng = new LatLng(lat, lon);
        centerMapWithCustomPadding(latLng, leftPx, topPx, rightPx, bottomPx);
    }

    private void updateMyLocationMarker(Location location, boolean changeCamera) {
        if (location != null)
            updateMyLocationMarker(new LatLng(location.getLatitude(), location.getLongitude()), changeCamera);
    }

    /**
     * The first fix creates the marker, puts the button into follow mode and zooms to 18, capped
     * to MAX_MAP_CENTER_ZOOM. Later fixes move the marker, and move the camera only in follow
     * mode: a capped zoom when changeCamera is true, otherwise a pan at the current zoom.
     */
    private void updateMyLocationMarker(LatLng latLng, boolean changeCamera) {
        try {
            if (latLng != null && mMap != null) {
                if (mMyLocation == null) {
                    mLocationButton.setTag(LocationButtonState.TRACKING_AND_FOLLOWING);
                    mLocationButton.setText(R.string.icon_fill_arrow);

                    final BitmapDrawable drawable = getMarkerDrawableFromFont(15, R.string.icon_fill_circle, R.color.map_unit_markers);
                    mMyLocation = mMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(drawable.getBitmap())));
                    changeCameraWithMaxZoom(CameraUpdateFactory.newLatLngZoom(latLng, 18), false);
                } else {
                    mMyLocation.setPosition(latLng);

                    if (mLocationButton != null && mLocationButton.getTag() != null && mLocationButton.getTag() instanceof LocationButtonState) {
                        //listener enabled
                        if (mLocationButton.getTag().equals(LocationButtonState.TRACKING_AND_FOLLOWING)) {
                            //camera follows to last location
                            if (changeCamera) {
                                changeCameraWithMaxZoom(CameraUpdateFactory.newLatLngZoom(latLng, 18), false);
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
     * Starts listening only when the first requested permission, fine location, was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSIONS_CODE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startListeningLocationUpdates();
            }
        }
    }

    /**
     * Without fine-location permission it requests fine and coarse location and returns; the
     * result callback calls this method again. Otherwise any existing client is disconnected and
     * replaced. On connection, the last known location places the marker, then high-accuracy
     * updates every 5000 ms keep moving it.
     */
    private void startListeningLocationUpdates() {
        if (PermissionChecker.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            FragmentCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSIONS_CODE);
        } else {
            if (mGoogleApiClient != null && (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()))
                mGoogleApiClient.disconnect();

            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            try {
                                updateMyLocationMarker(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient), false);

                                LocationRequest locationRequest = new LocationRequest();
                                locationRequest.setInterval(5000);
                                locationRequest.setFastestInterval(5000);
                                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest,
                                        new LocationListener() {
                                            @Override
                                            public void onLocationChanged(Location location) {
                                                updateMyLocationMarker(location, false);
                                            }
                                        });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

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
     * Disconnects and drops the client, so onResume will not restart listening, and removes the
     * location marker.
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
     * After 200 ms, focuses the map according to the arguments. In all-units mode without a
     * notification it fits every unit marker on screen with 150 px padding, capped at
     * MAX_MAP_CENTER_ZOOM. With no markers, LatLngBounds.Builder.build throws, which is caught. In
     * single-unit mode it stores the Unit and zooms to its position.
     */
    @Override
    public void updateActiveUnit() {
        if (mHandler == null)
            mHandler = new Handler();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final long unitId = getArguments().getLong("unit_id_key", 0);
                if (unitId == -1L) {
                    mUnit = null;
                    if (getArguments().getLong("notification_id_key", -1) == -1) {
                        LatLngBounds.Builder b = new LatLngBounds.Builder();
                        for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                            final LatLng latLng = entry.getValue().getLatLng();
                            b.include(latLng);
                        }
                        try {
                            final LatLngBounds bounds = b.build();
                            changeCameraWithMaxZoom(CameraUpdateFactory.newLatLngBounds(
                                    bounds,
                                    getActivity().getResources().getDisplayMetrics().widthPixels,
                                    getActivity().getResources().getDisplayMetrics().heightPixels,
                                    150), true);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // The cluster menu is closed in all-units mode even when a notification
                    // argument skipped the fit.
                    if (mActivity != null)
                        ((MainActivity) mActivity).getFrontMapFragment().closeClusterMenu();

                } else {
                    final Item item = Session.getInstance().getItem(unitId);
                    if (item != null) {
                        if (item instanceof Unit) {
                            mUnit = (Unit) item;
                            final UnitData.Position pos = mUnit.getPosition();
                            if (pos != null) {
                                try {
                                    changeCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pos.getLatitude(), pos.getLongitude()),
                                            MAX_MAP_CENTER_ZOOM), true);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }, 200);
    }

    /**
     * True when the arguments select all units (unit_id_key is -1); false when there are no
     * arguments.
     */
    @Override
    public boolean isCenterOnAllUnitsMode() {

        return getArguments() != null && getArguments().getLong("unit_id_key", 0) == -1L;
    }

    /**
     * Zooms to MAX_MAP_CENTER_ZOOM on the unit's last position. Nothing happens for an unknown id
     * or a unit without a position.
     */
    @Override
    public void centerOnUnit(long unitId) {
        final Item item = Session.getInstance().getItem(unitId);
        if (item != null) {
            final UnitData.Position pos = ((Unit) item).getPosition();
            if (pos != null) {
                changeCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pos.getLatitude(), pos.getLongitude()),
                        MAX_MAP_CENTER_ZOOM), true);
            }
        }
    }

    @Override
    public void setMenuButtonVisibility(boolean visible) {
        if (mMenuButton != null) {
            mMenuButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    //centers and zooms on the point, shifted by half of the marker height
    public void centerMapWithMarkerPadding(LatLng latLng) {
        // Lowering the bottom padding by half the pin height moves the centre of the padded area
        // down by a quarter of that height. For a 100 px pin the padding drops 50 px and the point
        // lands 25 px lower.
        centerMapWithCustomPadding(latLng, 0, 0, 0, -mDefaultMapMarker.getIntrinsicHeight() / 2);
    }

    /**
     * The extra padding applies only around this one camera call. The stored padding is put back
     * right after it, and the zoom is set to MAX_MAP_CENTER_ZOOM.
     */
    public void centerMapWithCustomPadding(final LatLng latLng, final int leftPx, final int topPx, final int rightPx, final int bottomPx) {
        if (mHandler != null)
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mMap != null) {
                        mMap.setPadding(mLeftPadding + leftPx, mTopPadding + topPx, mRightPadding + rightPx, mBottomPadding + bottomPx);
                        changeCamera(CameraUpdateFactory.newLatLngZoom(latLng, MAX_MAP_CENTER_ZOOM), true);
                        mMap.setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
                    }
                }
            });
    }

    /**
     * Same temporary padding as centerMapWithCustomPadding, but it pans without changing the zoom.
     */
    public void centerMapWithCustomPaddingWithoutZooming(final LatLng latLng, final int leftPx, final int topPx, final int rightPx, final int bottomPx) {
        if (mHandler != null)
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mMap != null) {
                        mMap.setPadding(mLeftPadding + leftPx, mTopPadding + topPx, mRightPadding + rightPx, mBottomPadding + bottomPx);
                        changeCamera(CameraUpdateFactory.newLatLng(latLng), true);
                        mMap.setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
                    }
                }
            });
    }

    /**
     * Unsubscribes from every session unit, removes all unit and cluster markers, and clears any
     * shown stay or trip. An exception stops the remaining steps and is only printed.
     */
    @Override
    public void clearMapResources() {
        try {
            Collection<Unit> all = Session.getInstance().getItems(Unit.class);
            if (all != null) {
                for (Unit unit : all) {
                    unit.removeListener(mUnitEventHandler, Unit.events.changePosition, ItemIcon.events.changeIcon, Item.events.itemDeleted, Item.events.changeName);
                }
            }

            if (mUnitMarkers != null) {
                for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                    entry.getValue().remove();
                }
                mUnitMarkers.clear();
            }

            if (mMarkerClusters != null) {
                for (UnitMarkerCluster cluster : mMarkerClusters) {
                    cluster.remove();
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
    public void addTimelineEvent(PopupEventEntity value, int eventHash, OnAttachEventListener listener) {
        if (timelineMapHelper != null) {
            timelineMapHelper.addTimelineEvent(value, eventHash, listener);
        }
    }

    @Override
    public void removeTimelineEvent(boolean clearAll, int eventHash) {
        if (timelineMapHelper != null) {
            timelineMapHelper.removeTimelineEvent(clearAll, eventHash, true);
        }
    }

    /**
     * Shows the timeline items when the helper has any; otherwise it falls back to centring on
     * mUnit.
     */
    @Override
    public void showTimelineEvent() {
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
        if (timelineMapHelper != null)
            timelineMapHelper.hideMapItems();
    }


    @Override
    public void changeTimelineVisibilityStatus(boolean timelineVisible) {
        this.isTimelineVisible = timelineVisible;
    }

    @Override
    public void centerOnEvent(PopupEventEntity event) {
        if (timelineMapHelper != null)
            timelineMapHelper.centerOnEvent(event);
    }

    /**
     * Removes map objects first, while mMap is still set. It then closes the tile cache, stops the
     * handlers, recycles the pin bitmap and clears the map. Setting mHandler to null makes later
     * posts from the worker and the event handlers skip their work.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        clearMapResources();

        // A failure to close the disk cache is ignored.
        if (mTileCache != null)
            try {
                mTileCache.close();
            } catch (IOException e) {
            }

        // Both track handlers are set to null, so late worker results and camera changes find no
        // handler and stop.
        mDrawTracksQueue.removeCallbacksAndMessages(null);
        mDrawTracksQueue = null;

        mDrawTripsHandler.removeCallbacksAndMessages(null);
        mDrawTripsHandler = null;

        // The pin bitmap was created by this fragment in onCreate and is only used for its height,
        // so it is recycled here.
        if (mDefaultMapMarker != null) {
            if (mDefaultMapMarker instanceof BitmapDrawable) {
                ((BitmapDrawable) mDefaultMapMarker).getBitmap().recycle();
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
            mShowScaleLineTimer.removeMessages(0);
        }

        if (mMap != null) {
            mMap.clear();
            mMap = null;
        }
    }

    /**
     * Applies the stored padding, tile layer, geofences, UI settings and camera listener to a
     * newly ready map. A long press opens the pressed point through Utils.showMap at the current
     * zoom, truncated to an integer.
     */
    private void setUpMap() {
        // Padding requested before the map was ready is applied now; all zeros need no call.
        if (mLeftPadding != 0 || mTopPadding != 0 || mRightPadding != 0 || mBottomPadding != 0) {
            mMap.setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
        }

        initMapLayer(MAP_LAYER_NONE);

        initGeofencesOnMap();

        initMapControls();

        registerMapListener();

        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                Utils.showMap(getActivity(), latLng.latitude, latLng.longitude, GoogleMapFragment.this.mMap != null ? (int) GoogleMapFragment.this.mMap.getCameraPosition().zoom : 0);
            }
        });
    }

    /**
     * On a server update, re-clusters after 100 ms, unless the last clustering ran within 5000 ms
     * or an event is shown.
     */
    private EventHandler mServerUpdatedHandler = new EventHandler() {
        @Override
        public void onEvent(Enum e, Object o1, Object o2, Object o3) {
            if (mHandler != null && (System.currentTimeMillis() - mLastReclusteringTime) > 5000) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mEvent == null)
                            showMarkersOrClusters();
                    }
                }, 100);
            }
        }
    };

    /**
     * Maps a changed user property to the refresh it needs and posts that to mHandler. m_ml or
     * m_mt reload tiles and geofences; m_gu redraws groups; m_ui toggles downloaded icons; m_un
     * redraws names in REGULAR mode; m_ge and the zone properties rebuild the geofence layer when
     * m_ge is "1". Refreshes of unit markers are skipped while an event is shown.
     */
    private EventHandler mUserHandler = new EventHandler() {
        @Override
        public void onEvent(Enum e, final Object eventObject, Object o2, Object o3) {
            Runnable doAfterEventOnUiThread = null;
            if (e.equals(Item.events.changeCustomProperty)) {
                if (eventObject instanceof String && (eventObject.equals("m_ml") || eventObject.equals("m_mt"))) {
                    doAfterEventOnUiThread = new Runnable() {
                        @Override
                        public void run() {
                            initMapLayer(MAP_LAYER_NONE);
                            initGeofencesOnMap();
                        }
                    };
                } else if (eventObject instanceof String && eventObject.equals("m_gu")) {
                    doAfterEventOnUiThread = new Runnable() {
                        @Override
                        public void run() {
                            if (mEvent == null)
                                refreshMarkersOrClusters();
                        }
                    };
                } else if (eventObject instanceof String && eventObject.equals("m_ui")) {
                    doAfterEventOnUiThread = new Runnable() {
                        @Override
                        public void run() {
                            if (mEvent == null) {
                                boolean showIcons = false;
                                if (Session.getInstance().getCurrUser() != null) {
                                    showIcons = Session.getInstance().getCurrUser().getCustomProperty("m_ui", "1").equals("1");
                                }
                                changeUnitIconsVisibilityOnMap(showIcons);
                            }
                        }
                    };
                } else if (eventObject instanceof String && eventObject.equals("m_un")) {
                    doAfterEventOnUiThread = new Runnable() {
                        @Override
                        public void run() {
                            if (mEvent == null && mMapMode == MapMode.REGULAR) {
                                refreshMarkersOrClusters();
                            }
                        }
                    };
                } else if (eventObject instanceof String
                        && (eventObject.equals("m_ge")
                        || eventObject.equals("znsvlist")
                        || eventObject.equals("zlst")
                        || eventObject.equals("znsn")
                        || eventObject.equals("zlg"))) {
                    doAfterEventOnUiThread = new Runnable() {
                        @Override
                        public void run() {
                            boolean show = false;
                            if (Session.getInstance().getCurrUser() != null) {
                                show = Session.getInstance().getCurrUser().getCustomProperty("m_ge", "0").equals("1");
                            }

                            // Only rebuilds when geofences are on. The layer is first created
                            // through UnitUtils, and on success the overlay is re-added on the
                            // main thread.
                            if (show) {
                                UnitUtils.createGeofencesLayer(new ResponseHandler() {
                                    @Override
                                    public void onSuccess(String result) {
                                        super.onSuccess(result);

                                        if (mHandler != null)
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    initGeofencesOnMap();
                                                }
                                            });
                                    }
                                });
                            }
                        }
                    };
                }
            }

            // After onDestroy mHandler is null, and the change is dropped.
            if (doAfterEventOnUiThread != null && mHandler != null)
                mHandler.post(doAfterEventOnUiThread);
        }
    };

    /**
     * Handles the per-unit events subscribed in initUnitsOnMap. Each case builds a Runnable that
     * runs on the main thread through mHandler.
     */
    private EventHandler mUnitEventHandler = new EventHandler() {

        @Override
        public void onEvent(Enum event, final Object eventObject, final Object param, Object unitId) {

            Runnable doAfterEventOnUiThread = null;

            if (event.equals(Unit.events.changePosition)) {
                // A unit without a marker gets one and triggers a redraw. Then every unit has its
                // marker moved and its icon or rotation refreshed to match its speed and course.
                doAfterEventOnUiThread = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (eventObject instanceof Unit) {
                                final Unit unit = (Unit) eventObject;
                                final UnitData.Position position = unit.getPosition();
                                boolean showIcons = false;
                                if (Session.getInstance().getCurrUser() != null) {
                                    showIcons = Session.getInstance().getCurrUser().getCustomProperty("m_ui", "1").equals("1");
                                }

                                if (position != null) {
                                    final LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                                    UnitMarker unitMarker = mUnitMarkers.get(unit);
                                    //add new marker
                                    if (unitMarker == null) {
                                        // Moving units (speed above 0) get the flat motion icon,
                                        // which lies on the map and turns with it. Stopped units
                                        // get the stop icon.
                                        final MarkerOptions markerOptions = new MarkerOptions().anchor(0.5f, 0.5f).flat(position.getSpeed() > 0).position(latLng).icon(position.getSpeed() > 0 ? mapUnitMotionDescriptor : mapUnitStopDescriptor);
                                        MarkerOptions nameMarkerOptions = null;
                                        if (mMapMode == MapMode.REGULAR)
                                            nameMarkerOptions = new MarkerOptions().position(latLng).anchor(0.5f, -1.5f).icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.textAsBitmap(unit.getName(), mDensity, mActivity.getResources().getColor(R.color.map_unit_marker_text))));
                                        unitMarker = new UnitMarker(getActivity(), markerOptions, mMovementArrow, nameMarkerOptions);
                                        if (showIcons && mMapMode == MapMode.REGULAR)
                                            Picasso.with(getActivity()).load(unit.getIconUrl((int) (mDensity * 60))).into(unitMarker);
                                        mUnitMarkers.put(unit, unitMarker);

                                        if (mEvent == null)
                                            showMarkersOrClusters();
                                    }

                                    unitMarker.setPosition(latLng);

                                    final User currUser = Session.getInstance().getCurrUser();
                                    // The direction arrow shows only while the unit moves and bit
                                    // 0x02 of the user's muf property is set. The default "2" has
                                    // that bit set.
                                    final boolean isDirectionVisible = position.getSpeed() > 0 && currUser != null && (Integer.valueOf(currUser.getCustomProperty("muf", "2")) & 0x02) == 0x02;

                                    // With downloaded icons, img_rot "1" rotates the icon itself
                                    // by the course and passes course 0 to the arrow. Otherwise
                                    // the icon stays upright and the arrow takes the course.
                                    // Without icons, the motion or stop bitmap turns by the course
                                    // while moving.
                                    if (showIcons && mMapMode.equals(MapMode.REGULAR)) {
                                        if (unit.getCustomProperty("img_rot", "0").equals("1")) {
                                            unitMarker.updateDirectionAndVisibility(0, isDirectionVisible);
                                            unitMarker.setRotation(position.getCourse());
                                        } else {
                                            unitMarker.setRotation(0);
                                            unitMarker.updateDirectionAndVisibility(position.getCourse(), isDirectionVisible);
                                        }
                                    } else {
                                        unitMarker.getMarkerOptions(getActivity())
                                                .icon(position.getSpeed() > 0 ? mapUnitMotionDescriptor : mapUnitStopDescriptor);
                                        if (unitMarker.getMarker() != null) {
                                            unitMarker.getMarker().setIcon(position.getSpeed() > 0 ? mapUnitMotionDescriptor : mapUnitStopDescriptor);
                                        }
                                        unitMarker.setRotation(position.getSpeed() > 0 ? position.getCourse() : 0);
                                    }

                                    // Follows the selected unit. It re-centres only when no event
                                    // is shown, the scale line is hidden (no recent touch), the
                                    // user's location is not being followed, and the timeline is
                                    // not visible with items on it.
                                    if (mEvent == null && mUnit != null && mUnit.equals(unit) && mScaleLine != null) {
                                        if (mScaleLine.getVisibility() != View.VISIBLE && mLocationButton != null) {
                                            if (mLocationButton.getTag() != null && mLocationButton.getTag() instanceof LocationButtonState && !mLocationButton.getTag().equals(LocationButtonState.TRACKING_AND_FOLLOWING)) {
                                                if (!isTimelineVisible || timelineMapHelper.getSize() == 0) {
                                                    centerMap(latLng);
                                                }
                                            }
                                        }
                                    }


                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
            } else if (event.equals(ItemIcon.events.changeIcon)) {
                // Reloads the icon at 60 × density into the existing marker and refreshes the
                // cluster menu.
                doAfterEventOnUiThread = new Runnable() {
                    @Override
                    public void run() {
                        if (eventObject instanceof Unit) {
                            final Unit unit = (Unit) eventObject;
                            final int size = (int) (mDensity * 60);
                            if (mUnitMarkers != null && mUnitMarkers.get(unit) != null)
                                Picasso.with(getActivity()).load(unit.getIconUrl(size)).into(mUnitMarkers.get(unit));
                            updateClusterMenu();
                        }
                    }
                };
            } else if (event.equals(Item.events.itemDeleted)) {
                // Removes the marker and its map entry, then redraws all markers and refreshes the
                // cluster menu.
                doAfterEventOnUiThread = new Runnable() {
                    @Override
                    public void run() {
                        if (eventObject instanceof Unit) {
                            removeUnit((Unit) eventObject, true);
                            if (mEvent == null)
                                refreshMarkersOrClusters();
                            updateClusterMenu();
                        }
                    }
                };
            } else if (event.equals(Item.events.changeName)) {
                // Rebuilds the name bitmap and removes the old name marker. The new name options
                // are placed only by the following redraw, which runs when m_un is "1" and no
                // event is shown.
                doAfterEventOnUiThread = new Runnable() {
                    @Override
                    public void run() {
                        if (eventObject instanceof Unit) {
                            final Unit unit = (Unit) eventObject;
                            final UnitData.Position position = unit.getPosition();
                            if (position != null) {
                                final LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                                if (mUnitMarkers.containsKey(unit))
                                    mUnitMarkers.get(unit).removeName();
                                final MarkerOptions nameMarkerOptions = new MarkerOptions().position(latLng).anchor(0.5f, -1.5f).icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.textAsBitmap(unit.getName(), mDensity, mActivity.getResources().getColor(R.color.map_unit_marker_text))));
                                mUnitMarkers.get(unit).setNameMarkerOptions(nameMarkerOptions);
                                boolean showUnitName = false;
                                if (Session.getInstance().getCurrUser() != null) {
                                    showUnitName = Session.getInstance().getCurrUser().getCustomProperty("m_un", "1").equals("1");
                                }
                                if (showUnitName) {
                                    if (mEvent == null)
                                        refreshMarkersOrClusters();
                                }
                            }
                            updateClusterMenu();
                        }
                    }
                };
            }

            if (doAfterEventOnUiThread != null)
                mHandler.post(doAfterEventOnUiThread);

        }
    };

    /**
     * Unsubscribes from the unit and removes its markers from the map. With removeFromList false
     * the entry stays in mUnitMarkers for the caller to remove.
     */
    private void removeUnit(Unit unit, boolean removeFromList) {
        try {
            unit.removeListener(mUnitEventHandler, Unit.events.changePosition, ItemIcon.events.changeIcon,
                    Item.events.itemDeleted, Item.events.changeName);
            if (mUnitMarkers.containsKey(unit)) {
                mUnitMarkers.get(unit).remove();
            }
            if (removeFromList)
                mUnitMarkers.remove(unit);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a new dialog only when none is currently showing, so repeated calls do not stack
     * dialogs.
     */
    private void showTooManyUnitsAlert() {
        if (mTooManyUnitsAlertDialog == null || (mTooManyUnitsAlertDialog != null && !mTooManyUnitsAlertDialog.isShowing())) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.too_many_units_to_display)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            mTooManyUnitsAlertDialog = builder.create();
            mTooManyUnitsAlertDialog.setCancelable(true);
            mTooManyUnitsAlertDialog.show();
        }
    }

    /**
     * Syncs mUnitMarkers with the session's units and then places them. Markers of units no longer
     * in the session are removed. When the mode is unchanged, units that already have a marker are
     * skipped; after a mode change every unit's marker is rebuilt. A unit without a position gets
     * the listener but no marker.
     */
    private void initUnitsOnMap() {

        log.error("initUnitsOnMap " + mUnitMarkers.size());
        Collection<Unit> units = Session.getInstance().getItems(Unit.class);
        if (units == null)
            units = new ArrayList<>();

        // Example: 301 units give RESTRICT, and 300 give REGULAR.
        if (units.size() > UNITS_NUMBER_ALERT)
            mMapMode = MapMode.RESTRICT;
        else
            mMapMode = MapMode.REGULAR;

        // The MemoryCache flag limits the alert to the first RESTRICT pass, or to a pass whose
        // previous mode was different.
        if (mMapMode == MapMode.RESTRICT)
            if (!MemoryCache.mapRestrictIconsAlertWasShown || (MemoryCache.mapRestrictIconsAlertWasShown && mInitMapMode != mMapMode)) {
                showTooManyUnitsAlert();
                MemoryCache.mapRestrictIconsAlertWasShown = true;
            }

        // Hash of the map's string form before the changes. If it differs afterwards, the placed
        // clusters are removed, so the placement below starts from an empty list and draws
        // everything again.
        int hash = mUnitMarkers.toString().hashCode();

        boolean showIcons = false;
        if (Session.getInstance().getCurrUser() != null) {
            showIcons = Session.getInstance().getCurrUser().getCustomProperty("m_ui", "1").equals("1");
        }
        final int size = (int) (mDensity * 60);

        // Locks the session's unit collection while it is iterated and compared against.
        synchronized (units) {
            //remove old units
            if (mUnitMarkers.size() > 0) {
                List<Unit> unitsToRemove = new ArrayList<>();
                for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                    if (!units.contains(entry.getKey()))
                        unitsToRemove.add(entry.getKey());
                }
                for (Unit unit : unitsToRemove) {
                    removeUnit(unit, false);
                    mUnitMarkers.remove(unit);
                }
            }

            // Descriptors are built from the prepared bitmaps. If that fails, drawable resources
            // are used instead.
            try {
                mapUnitMotionDescriptor = BitmapDescriptorFactory.fromBitmap(mUnitMotionBitmap);
                mapUnitStopDescriptor = BitmapDescriptorFactory.fromBitmap(mUnitStopBitmap);
            } catch (Exception e) {
                e.printStackTrace();

                mapUnitMotionDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.unit_motion);
                mapUnitStopDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.unit_stop);
            }

            for (Unit unit : units) {

                if (mInitMapMode == mMapMode && mUnitMarkers.containsKey(unit))
                    continue;

                unit.addListener(mUnitEventHandler, Unit.events.changePosition, ItemIcon.events.changeIcon,
                        Item.events.itemDeleted, Item.events.changeName);
                final UnitData.Position position = unit.getPosition();
                if (position != null) {

                    final LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                    final MarkerOptions markerOptions = new MarkerOptions().position(latLng).anchor(0.5f, 0.5f).flat(position.getSpeed() > 0).icon(position.getSpeed() > 0 ? mapUnitMotionDescriptor : mapUnitStopDescriptor);
                    final MarkerOptions nameMarkerOptions;
                    boolean isDirectionVisible = false;
                    final User currUser = Session.getInstance().getCurrUser();

                    if (position.getSpeed() > 0 && currUser != null && (Integer.valueOf(currUser.getCustomProperty("muf", "2")) & 0x02) == 0x02)
                        isDirectionVisible = true;

                    if (mMapMode == MapMode.REGULAR)
                        nameMarkerOptions = new MarkerOptions().position(latLng).anchor(0.5f, -1.5f).icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.textAsBitmap(unit.getName(), mDensity, mActivity.getResources().getColor(R.color.map_unit_marker_text))));
                    else
                        nameMarkerOptions = null;

                    UnitMarker unitMarker = new UnitMarker(getActivity(), markerOptions, mMovementArrow, nameMarkerOptions);
                    if (showIcons && mMapMode == MapMode.REGULAR) {
                        Picasso.with(getActivity()).load(unit.getIconUrl(size)).into(unitMarker);
                    }

                    if (showIcons && mMapMode == MapMode.REGULAR) {
                        if (unit.getCustomProperty("img_rot", "0").equals("1")) {
                            unitMarker.updateDirectionAndVisibility(0, isDirectionVisible);
                            unitMarker.setRotation(position.getCourse());
                        } else {
                            unitMarker.updateDirectionAndVisibility(position.getCourse(), isDirectionVisible);
                        }
                    } else {
                        // Without downloaded icons, the marker turns by the course only when the
                        // arrow would be shown; otherwise its rotation is 0.
                        unitMarker.setRotation(isDirectionVisible ? position.getCourse() : 0);
                    }

                    mUnitMarkers.put(unit, unitMarker);
                }
            }

            // Remembered so the next pass can tell whether the mode changed.
            mInitMapMode = mMapMode;
        }

        if (mUnitMarkers.toString().hashCode() != hash) {
            log.error("remove old markers");
            if (mMarkerClusters != null) {
                for (UnitMarkerCluster mMarkerClustersBitmap : mMarkerClusters) {
                    mMarkerClustersBitmap.remove();
                }
                mMarkerClusters.clear();
            }
        }

        if (mEvent == null)
            showMarkersOrClusters();

    }

    /**
     * Turns off the built-in compass, zoom controls and my-location layer, since the fragment
     * draws its own.
     */
    private void initMapControls() {
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.setMyLocationEnabled(false);

        // A click on a multi-unit cluster opens the cluster menu with its unit ids and pans there.
        // Otherwise the click is matched against each unit's icon or name marker; a match clears
        // any event, centres on the unit and switches the activity to it. Returning true stops the
        // map's default info window and camera move.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (mMarkerClusters != null)
                    for (UnitMarkerCluster mMarkerClustersBitmap : mMarkerClusters) {
                        if (mMarkerClustersBitmap.getMarker().equals(marker) && !mMarkerClustersBitmap.isSingle()) {

                            List<UnitMarker> clusterUnitMarkers = mMarkerClustersBitmap.getUnitMarkers();
                            List<Long> clusterUnitIds = new ArrayList<>();
                            // Unit ids are found by scanning mUnitMarkers for the marker objects
                            // held by the cluster.
                            for (Map.Entry<Unit, UnitMarker> me : mUnitMarkers.entrySet()) {
                                if (clusterUnitMarkers.contains(me.getValue()))
                                    clusterUnitIds.add(me.getKey().getId());
                            }

                            ((MainActivity) getActivity()).openClusterMarkersMenu(mMarkerClustersBitmap.getLatLng(), clusterUnitIds);

                            centerMapWithCustomPaddingWithoutZooming(mMarkerClustersBitmap.getLatLng(), 0, 0, 0, -mDefaultMapMarker.getIntrinsicHeight() / 2);

                            return true;
                        }
                    }

                Unit selectedUnit = null;
                for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                    if ((entry.getValue().getMarker() != null && entry.getValue().getMarker().equals(marker)) || (entry.getValue().getNameMarker() != null && entry.getValue().getNameMarker().equals(marker))) {
                        selectedUnit = entry.getKey();
                    }
                }

                if (selectedUnit != null) {
                    clearEventsOnMap();
                    ((MainActivity) getActivity()).closeClusterMarkersMenu();
                    centerMapWithMarkerPadding(marker.getPosition());
                    ((MainActivity) mActivity).switchToUnitAtMapAndSecondaryMenu(selectedUnit.getId(), null);
                }
                return true;
            }
        });

    }

    /**
     * Posts the layer change to the main thread and removes the old tile overlays first.
     * MAP_LAYER_NONE reads m_ml, defaulting to resource entry 0 and falling back to 11 when the
     * value is not a number. Values 1 to 4 go straight to setMapType, with traffic on when m_mt is
     * non-zero. Any other value turns the Google base map off and adds tile overlays.
     */
    @Override
    public void initMapLayer(final int mapLayer) {
        if (mHandler == null)
            mHandler = new Handler();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mTileOverlay != null) {
                    mTileOverlay.remove();
                    mTileOverlay = null;
                }

                if (mPreloadTileOverlay != null) {
                    mPreloadTileOverlay.remove();
                    mPreloadTileOverlay = null;
                }

                final User user = Session.getInstance().getCurrUser();
                if (user != null && mMap != null) {
                    mMapLayerValue = mapLayer;
                    if (mMapLayerValue == MAP_LAYER_NONE)
                        try {
                            mMapLayerValue = Integer.valueOf(user.getCustomProperty("m_ml", String.valueOf(mGoogleMapsLayersEntries[0])));
                        } catch (NumberFormatException nfe) {
                            mMapLayerValue = 11;
                        }
                    if ((mMapLayerValue == 1) || (mMapLayerValue == 4) || (mMapLayerValue == 3) || (mMapLayerValue == 2)) {
                        mMap.setMapType(mMapLayerValue);
                        mMap.setTrafficEnabled((Integer.valueOf(user.getCustomProperty("m_mt", "0")) != 0));
                    } else {
                        mMap.setTrafficEnabled(false);
                        // Tiles are requested at 256 px scaled by density; for example, 768 px at
                        // density 3.
                        final int tileSize = (int) (256 * mDensity);
                        mMap.setMapType(GoogleMap.MAP_TYPE_NONE);

                        // Resource entry 1 selects OpenStreetMap tiles, wrapped in the disk cache
                        // when it is open.
                        if (mMapLayerValue == mGoogleMapsLayersEntries[1]) {
                            //Open Street Maps
                            TileProvider tileProvider = new GoogleMapUtils.OpenStreetMapsTileProvider(tileSize);
                            if (mTileCache != null)
                                tileProvider = new CachedTileProvider("openstreet", tileProvider, mTileCache);
                            mTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
                        } else if (mMapLayerValue == 21 || mMapLayerValue == 22 || mMapLayerValue == 23) {
                            String style;
                            switch (mMapLayerValue) {
                                case 22:
                                    style = "mapbox.satellite";
                                    break;
                                case 23:
                                    style = "mapbox.streets-satellite";
                                    break;
                                case 21:
                                default:
                                    style = "mapbox.streets";
                                    break;
                            }
                            //Mapbox
                            TileProvider tileProvider = new GoogleMapUtils.MapBoxTileProvider(style, getString(R.string.mapbox_access_token));
                            if (mTileCache != null)
                                tileProvider = new CachedTileProvider(style, tileProvider, mTileCache);
                            mTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
                        } else {
                            // Any other value uses the app's own provider twice. A 256 px preload
                            // overlay at density factor 1 comes first, then the full overlay at
                            // the device tile size and density constant; each has its own cache
                            // key.
                            TileProvider tileProvider;
                            //Jalberix tiles: low resolution preload layer, then the density dependent layer
                            tileProvider = new GoogleMapUtils.JalberixMapsTileProvider(256, 1);
                            if (mTileCache != null)
                                tileProvider = new CachedTileProvider("preload_jalberix", tileProvider, mTileCache);
                            mPreloadTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));

                            tileProvider = new GoogleMapUtils.JalberixMapsTileProvider(tileSize, MapUtils.getDensityConstant(mDensity));
                            if (mTileCache != null)
                                tileProvider = new CachedTileProvider("jalberix", tileProvider, mTileCache);
                            mTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
                        }
                    }
                }
            }
        });
    }

    /**
     * Removes the geofence overlay and re-adds it only when the user's m_ge property is "1".
     */
    private void initGeofencesOnMap() {
        removeGeofencesOnMap();
        boolean show = false;
        if (Session.getInstance().getCurrUser() != null) {
            show = Session.getInstance().getCurrUser().getCustomProperty("m_ge", "0").equals("1");
        }
        if (show)
            showGeofencesOnMap();
    }

    private void removeGeofencesOnMap() {
        if (mGeofencesTileOverlay != null) {
            mGeofencesTileOverlay.remove();
        }
    }

    /**
     * zIndex 100 puts geofences above the base tile overlays, which use the default zIndex of 0.
     */
    private void showGeofencesOnMap() {
        if (mMap != null) {
            final int tileSize = (int) (256 * getResources().getDisplayMetrics().density);
            mGeofencesTileOverlay = mMap.addTileOverlay(new TileOverlayOptions()
                    .zIndex(100).tileProvider(new GoogleMapUtils.GeofencesTileProvider(tileSize)));
        }
    }

    public void setTopMapControlsVisibility(boolean visible) {
        UIUtils.setVisibility(visible, topMapControls);
    }

    /**
     * Does nothing in RESTRICT mode, where markers have no names. Showing names adds name markers
     * only for single-unit clusters; hiding removes the name from every unit marker.
     */
    @Override
    public void changeUnitNamesVisibilityOnMap(boolean visible) {
        if (mMapMode == MapMode.RESTRICT)
            return;
        // When nothing is placed, markers are built and placed first, so names have clusters to
        // attach to.
        if (mMarkerClusters == null || mMarkerClusters.size() == 0) {
            refreshMarkersOrClusters();
        }

        if (visible) {
            for (UnitMarkerCluster cluster : mMarkerClusters) {
                if (cluster.isSingle() && cluster.getUnitMarker().getNameMarkerOptions() != null) {
                    final Marker marker = mMap.addMarker(cluster.getUnitMarker().getNameMarkerOptions());
                    cluster.getUnitMarker().setNameMarker(marker);
                }
            }
        } else {
            if (mUnitMarkers != null)
                for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                    entry.getValue().removeName();
                }
        }
    }

    /**
     * Does nothing in RESTRICT mode. Showing reloads each unit's 60 × density icon through Picasso
     * and sets rotation the same way as position updates. Hiding swaps in the motion or stop
     * bitmap by speed and turns moving units by their course; it needs the descriptors from
     * initUnitsOnMap and does nothing before those exist.
     */
    @Override
    public void changeUnitIconsVisibilityOnMap(boolean visible) {
        if (mMapMode == MapMode.RESTRICT)
            return;
        log.error("changeUnitIconsVisibilityOnMap " + visible);
        final int size = (int) (60 * mDensity);

        if (visible) {
            for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                final Unit unit = entry.getKey();
                final UnitMarker unitMarker = entry.getValue();
                final UnitData.Position position = unit.getPosition();

                if (position != null) {
                    boolean isDirectionVisible = false;
                    final User currUser = Session.getInstance().getCurrUser();

                    if (position.getSpeed() > 0 && currUser != null && (Integer.valueOf(currUser.getCustomProperty("muf", "2")) & 0x02) == 0x02)
                        isDirectionVisible = true;

                    Picasso.with(getActivity()).load(entry.getKey().getIconUrl(size)).into(entry.getValue());
                    if (unit.getCustomProperty("img_rot", "0").equals("1")) {
                        unitMarker.updateDirectionAndVisibility(0, isDirectionVisible);
                        unitMarker.setRotation(position.getCourse());
                    } else {
                        unitMarker.setRotation(0);
                        unitMarker.updateDirectionAndVisibility(position.getCourse(), isDirectionVisible);
                    }
                }
            }
        } else {
            for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                final Unit unit = entry.getKey();
                final UnitMarker unitMarker = entry.getValue();
                final UnitData.Position position = unit.getPosition();

                if (position != null) {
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
     * Switches between grouped and single markers by removing the old cluster markers and placing
     * the new set. The new clusters are computed before the old list is cleared, because
     * groupMarkersIntoClusters replaces mMarkerClusters with a new list.
     */
    @Override
    public void groupUnitsOnMap(boolean visible) {
        final List<UnitMarkerCluster> oldBitmapClusters = mMarkerClusters;
        if (visible) {
            groupMarkersIntoClusters();
            if (oldBitmapClusters != null) {
                for (UnitMarkerCluster mMarkerClustersBitmap : oldBitmapClusters) {
                    mMarkerClustersBitmap.remove();
                }
                oldBitmapClusters.clear();
            }
            showClustersOnMap();
        } else {
            if (oldBitmapClusters != null) {
                for (UnitMarkerCluster mMarkerClustersBitmap : oldBitmapClusters) {
                    mMarkerClustersBitmap.remove();
                }
                oldBitmapClusters.clear();
            }
            showMarkersOnMap();
        }
    }

    @Override
    public void changeGeofencesVisibility(boolean visible) {
        if (visible) {
            showGeofencesOnMap();
        } else {
            removeGeofencesOnMap();
        }
    }

    /**
     * Caps a camera update at MAX_MAP_CENTER_ZOOM. It applies the update instantly to learn the
     * resulting zoom, moves back to the previous target and zoom, then applies either the original
     * update or the same target at zoom 16. Example: a fit that lands at 18.2 becomes zoom 16 on
     * the fitted target, while one at 12 runs unchanged.
     */
    void changeCameraWithMaxZoom(final CameraUpdate update, boolean animate) {
        if (!checkReady()) {
            return;
        }
        final CameraPosition currPos = mMap.getCameraPosition();
        mMap.moveCamera(update);
        final CameraPosition updPos = mMap.getCameraPosition();
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currPos.target, currPos.zoom));
        final CameraUpdate cb = ((updPos.zoom > MAX_MAP_CENTER_ZOOM) ? CameraUpdateFactory.newLatLngZoom(updPos.target, MAX_MAP_CENTER_ZOOM) : update);
        changeCamera(cb, animate);
    }

    /**
     * Applies the update as given, without the zoom cap.
     */
    void changeCameraWithMaxZoomTest(final CameraUpdate update, boolean animate) {
        if (!checkReady()) {
            return;
        }
        changeCamera(update, animate);
    }

    /**
     * Animates or moves instantly; does nothing until the map is ready.
     */
    void changeCamera(final CameraUpdate update, boolean animate) {
        if (!checkReady()) {
            return;
        }

        if (animate) {
            mMap.animateCamera(update);
        } else {
            mMap.moveCamera(update);
        }
    }

    private boolean checkReady() {
        return mMap != null;
    }

    /**
     * One listener drives all camera-dependent work: trip redraws, the scale line, re-clustering
     * after a zoom change of more than 0.2, the follow-mode check for the location marker, and the
     * zoom buttons' state.
     */
    private void registerMapListener() {
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            // Reused across callbacks for the rotated-box calculation.
            Matrix matrix = new Matrix();

            @Override
            public void onCameraChange(final CameraPosition cameraPosition) {
                // Only the newest redraw request stays queued, so fast camera moves do not pile up
                // trip work.
                if (mCurrentTripCoordinates != null && mDrawTracksQueue != null) {
                    mDrawTracksQueue.removeMessages(MSG_DRAW_TRACK_ADD_TO_QUEUE);
                    mDrawTracksQueue.sendEmptyMessage(MSG_DRAW_TRACK_ADD_TO_QUEUE);
                }

                if (mScaleLine != null && mScaleLine.getVisibility() == View.VISIBLE)
                    mScaleLine.invalidate();

                // Example: with the last clustering at zoom 12.0, a camera at 12.3 re-clusters and
                // one at 12.15 does not. Clustering is skipped while an event is shown.
                if (mEvent == null && Math.abs(mPrevReclusteringZoom - cameraPosition.zoom) > MIN_ZOOM_CHANGE_FOR_RECLUSTERING) {
                    showMarkersOrClusters();
                }

                // In follow mode, checks whether the location marker is still inside a central box
                // 30% of the visible width and height, turned by the camera bearing. When the
                // marker is outside that box, the button switches to TRACKING_AT_BACKGROUND.
                if (mGoogleApiClient != null && mLocationButton != null && mLocationButton.getTag() != null && mLocationButton.getTag() instanceof LocationButtonState && mLocationButton.getTag().equals(LocationButtonState.TRACKING_AND_FOLLOWING)) {
                    //camera moves and "tracking and following" state was enabled
                    //we should check if tracking marker is on the view area
                    if (mMyLocation != null && mMap != null) {
                        // Screen position of the user's location marker.
                        final Point myLocationPoint = mMap.getProjection().toScreenLocation(mMyLocation.getPosition());

                        final VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
                        final Point visibleSouthwestPoint = mMap.getProjection().toScreenLocation(visibleRegion.latLngBounds.southwest);
                        final Point visibleNortheastPoint = mMap.getProjection().toScreenLocation(visibleRegion.latLngBounds.northeast);

                        // Screen rectangle of the visible region: the south-west corner gives left
                        // and bottom, and the north-east corner gives right and top.
                        final RectF visibleRegionRectF = new RectF(visibleSouthwestPoint.x, visibleNortheastPoint.y, visibleNortheastPoint.x, visibleSouthwestPoint.y);
                        final float deltaX = visibleRegionRectF.width() * ZOOM_BUTTONS_ALPHA;
                        final float deltaY = visibleRegionRectF.height() * ZOOM_BUTTONS_ALPHA;

                        // Example: a 1000 × 2000 px region gives a 300 × 600 box with offsets 350
                        // and 700, spanning (350, 700) to (650, 1300).
                        float offsetX = (visibleRegionRectF.width() - deltaX) / 2;
                        float offsetY = (visibleRegionRectF.height() - deltaY) / 2;
                        final RectF hiddenRegionRectF = new RectF(visibleRegionRectF.left + offsetX, visibleRegionRectF.top + offsetY,
                                visibleRegionRectF.right - offsetX, visibleRegionRectF.bottom - offsetY);

                        // mapRect returns the bounding box of the rotated rectangle, so with a
                        // bearing the box grows rather than turning.
                        matrix.setRotate(mMap.getCameraPosition().bearing, hiddenRegionRectF.centerX(), hiddenRegionRectF.centerY());
                        matrix.mapRect(hiddenRegionRectF);

                        if (!hiddenRegionRectF.contains(myLocationPoint.x, myLocationPoint.y)) {

                            mLocationButton.setText(R.string.icon_center_location);
                            mLocationButton.setTag(LocationButtonState.TRACKING_AT_BACKGROUND);
                        }
                    }
                }

                prepareZoomButtons(cameraPosition.zoom);
            }
        });
    }

    /**
     * Dims and disables zoom-in at the map's maximum zoom and zoom-out at its minimum, using exact
     * float equality.
     */
    private void prepareZoomButtons(final float zoom) {
        setEnabled(zoomIn, zoom != mMap.getMaxZoomLevel());
        setEnabled(zoomOut, zoom != mMap.getMinZoomLevel());
    }

    /**
     * Rotates the compass image by 360 minus the bearing around the drawable's centre, so it turns
     * against the map. Example: bearing 90 gives 270.
     */
    private void showCompass(CameraPosition cameraPosition) {
        mCompass.setVisibility(View.VISIBLE);
        final Matrix matrix = new Matrix();
        mCompass.setScaleType(ImageView.ScaleType.MATRIX);
        matrix.postRotate(360 - cameraPosition.bearing, mCompass.getDrawable().getBounds().width() / 2, mCompass.getDrawable().getBounds().height() / 2);
        mCompass.setImageMatrix(matrix);
    }

    /**
     * Also stops the 10 ms compass update loop.
     */
    private void hideCompass() {
        if (mCompass != null) {
            mCompass.setVisibility(View.INVISIBLE);
        }
        if (mUpdateCompassHandler != null)
            mUpdateCompassHandler.removeMessages(0);
    }

    /**
     * After 300 ms, clears any previous stay or trip and draws the event. A trip with coordinates
     * fits its bounds with 100 px padding (zoom capped) and starts redrawTrip. Parking,
     * notification and LLS events zoom to their start point and drop a pin. Both paths remove the
     * cluster markers and keep the camera update on the event so setMapPadding can reapply it.
     */
    @Override
    public void drawEvent(final Event event) {
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mMap != null) {
                        clearStay(false);
                        clearTrip(false);
                        if (event.state == Event.STATE_TRIP && event.trackCoordinates != null && event.trackCoordinates.size() > 0) {
                            mCurrentTripCoordinates = event.trackCoordinates.getGoogleList();

                            LatLngBounds.Builder b = new LatLngBounds.Builder();
                            // The bounds come from the track's stored minimum and maximum latitude
                            // and longitude, not from scanning the points.
                            b.include(new LatLng(event.trackCoordinates.getMinLat(), event.trackCoordinates.getMinLon()));
                            b.include(new LatLng(event.trackCoordinates.getMaxLat(), event.trackCoordinates.getMaxLon()));
                            final LatLngBounds latLngBounds = b.build();

                            event.cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                                    latLngBounds,
                                    getActivity().getResources().getDisplayMetrics().widthPixels,
                                    getActivity().getResources().getDisplayMetrics().heightPixels,
                                    100);

                            // mEvent is set before the camera moves, so the camera listener skips
                            // re-clustering during the fit.
                            mEvent = event;

                            changeCameraWithMaxZoom((CameraUpdate) event.cameraUpdate, true);

                            //show polyline
                            redrawTrip();
                        } else if (event.state == Event.STATE_PARKING || event.state == Event.STATE_NOTIFICATION || event.state == Event.STATE_LLS) {
                            // Event coordinates hold longitude in x and latitude in y.
                            final LatLng p = new LatLng(event.from.y, event.from.x);
                            event.cameraUpdate = CameraUpdateFactory.newLatLngZoom(p, MAX_MAP_CENTER_ZOOM);
                            changeCamera((CameraUpdate) event.cameraUpdate, true);
                            mEvent = event;
                            mStay = mMap.addMarker(new MarkerOptions().position(p).icon(BitmapDescriptorFactory.fromBitmap(getMarkerDrawableFromFont(35, R.string.icon_map_pin, R.color.map_pin_icon).getBitmap())));
                            hideShowMarkers(false);
                        }
                    }
                }
            }, 300);
        }
    }

    /**
     * Reads everything it needs from the map on the main thread, simplifies and clips on the
     * worker, then posts markers and polylines back. The worker uses local copies of the
     * coordinate list and cache references, so a clearTrip during the run does not swap them out
     * from under it.
     */
    public void redrawTrip() {
        if (mCurrentTripCoordinates != null && mCurrentTripCoordinates.size() > 0) {
            // Tolerance is the map distance covered by 5 screen pixels at the current zoom.
            final double tolerance = getTolerance();
            //bounds of the whole map, without padding
            mMap.setPadding(0, 0, 0, 0);
            final LatLngBounds finalVisibleRegionBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
            //restores padding
            mMap.setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
            // Zoom is read here, on the main thread, because the map object is only used from that
            // thread.
            final float currentZoom = mMap.getCameraPosition().zoom;
            final List<LatLng> tripCoordinates = mCurrentTripCoordinates;
            final Map<Integer, List<LatLng>> simplifyCache = mSimplifyCache;

            mAlgorithmsWorker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<LatLng> coordinates;
                        // Simplified tracks are cached per rounded zoom. For example, 13.6 and
                        // 14.4 both use key 14 and reuse whichever was computed first. clearTrip
                        // replaces the cache before the next trip.
                        if (simplifyCache.get(Math.round(currentZoom)) == null) {
                            // An exception or a StackOverflowError from the simplifier shows an
                            // error on the main thread and ends this run without drawing.
                            try {
                                coordinates = DouglasPeuckerReducer.simplify(tripCoordinates, tolerance);
                            } catch (Exception e) {
                                e.printStackTrace();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UIUtils.showError(getActivity(), getResources().getString(R.string.error_drawing_event));
                                    }
                                });
                                return;
                            } catch (StackOverflowError e) {
                                e.printStackTrace();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UIUtils.showError(getActivity(), getResources().getString(R.string.error_drawing_event));
                                    }
                                });
                                return;
                            }
                            simplifyCache.put(Math.round(currentZoom), coordinates);
                        } else {
                            coordinates = simplifyCache.get(Math.round(currentZoom));
                        }

                        final List<List<LatLng>> trip;
                        // Above 2000 points, the simplified track is clipped to the visible bounds
                        // and may come back as several segments. Otherwise it is one segment,
                        // copied from the cached list.
                        if (coordinates.size() > ACCEPTABLE_POINTS_NUMBER) {
                            trip = CohenSutherlandClipper.clipBounds(finalVisibleRegionBounds, coordinates);
                        } else {
                            trip = new ArrayList<>();
                            List<LatLng> coordWrapper = new ArrayList<>(coordinates);
                            trip.add(coordWrapper); //copy
                        }
                        // Published for mDrawTripsHandler; the volatile write makes the new list
                        // visible to the main thread.
                        mTrip = trip;

                        final List<LatLng> sourceTripForMarkers = coordinates;

                        // Markers use the first and last simplified points. An empty result would
                        // throw here and reach the outer catch, which shows an error.
                        final LatLng startPoint = sourceTripForMarkers.get(0);
                        final LatLng finishPoint = sourceTripForMarkers.get(sourceTripForMarkers.size() - 1);

                        // Every pass replaces the start and end markers in mPolylineMarkers, and
                        // clearTrip removes all of them.
                        final Handler handler = mHandler;
                        // mHandler is null after onDestroy, and the run then stops before it
                        // touches the map.
                        if (handler == null) {
                            return;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (Marker oldMarker : mPolylineMarkers) {
                                    oldMarker.remove();
                                }
                                mPolylineMarkers.clear();
                                Marker startPosMarker;
                                Marker endPosMarker;
                                try {
                                    // Anchor (0, 1) puts the icon's bottom-left corner on the
                                    // point. If the bitmaps fail, drawable resources are used with
                                    // the default anchor.
                                    startPosMarker = mMap.addMarker(new MarkerOptions().anchor(0,1).position(startPoint).icon(BitmapDescriptorFactory.fromBitmap(mTrackStartBitmap)));
                                    endPosMarker = mMap.addMarker(new MarkerOptions().anchor(0,1).position(finishPoint).icon(BitmapDescriptorFactory.fromBitmap(mTrackEndBitmap)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    startPosMarker = mMap.addMarker(new MarkerOptions().position(startPoint).icon(BitmapDescriptorFactory.fromResource(R.drawable.track_start)));
                                    endPosMarker = mMap.addMarker(new MarkerOptions().position(finishPoint).icon(BitmapDescriptorFactory.fromResource(R.drawable.track_end)));
                                }

                                mPolylineMarkers.add(startPosMarker);
                                mPolylineMarkers.add(endPosMarker);
                            }
                        });

                        // Replaces any pending draw request with this one.
                        if (mDrawTripsHandler != null) {
                            mDrawTripsHandler.removeMessages(MSG_DRAW_TRACK_REQUEST);
                            mDrawTripsHandler.sendEmptyMessage(MSG_DRAW_TRACK_REQUEST);
                        }

                        // Called on the worker, but it only posts to mHandler, where the cluster
                        // markers are removed so only the trip is shown.
                        hideShowMarkers(false);
                    } catch (Exception ex) {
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
     * Removes the trip polylines and end markers and drops the coordinates and the simplification
     * cache. With showAnyMarkers, the unit markers are placed again. Exceptions are printed and
     * ignored.
     */
    private void clearTrip(boolean showAnyMarkers) {
        try {
            if (mPolylineCache != null) {
                for (Polyline mPolylineCach : mPolylineCache) {
                    mPolylineCach.remove();
                }
                mPolylineCache.clear();
            }
            if (mCurrentTripCoordinates != null) {
                mCurrentTripCoordinates = null;
            }

            if (mSimplifyCache != null) {
                // A new map rather than clear(), so a worker still holding the old cache writes
                // its result there and not into the next trip's cache.
                mSimplifyCache = new ConcurrentHashMap<>();
            }

            if (mPolylineMarkers != null) {
                for (Marker mPolylineMarker : mPolylineMarkers) {
                    mPolylineMarker.remove();
                }
                mPolylineMarkers.clear();
            }

            if (showAnyMarkers)
                hideShowMarkers(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the stay pin and, with showAnyMarkers, places the unit markers again.
     */
    private void clearStay(boolean showAnyMarkers) {
        try {
            if (mStay != null) {
                mStay.remove();
                mStay = null;
            }

            if (showAnyMarkers)
                hideShowMarkers(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears whichever kind of event is shown, places the unit markers again and forgets the
     * event. Nothing happens before the map is ready or when no event is set.
     */
    @Override
    public void clearEventsOnMap() {
        if (mMap != null && mEvent != null) {
            if (mEvent.state == Event.STATE_PARKING || mEvent.state == Event.STATE_NOTIFICATION || mEvent.state == Event.STATE_LLS) {
                clearStay(true);
            } else if (mEvent.state == Event.STATE_TRIP) {
                clearTrip(true);
            }
            mEvent = null;
        }
    }

    /**
     * Clears any event, then centres with the bottom offset of half the pin height. animate true
     * zooms to MAX_MAP_CENTER_ZOOM; false pans at the current zoom. Both paths animate the camera.
     */
    @Override
    public void centerOnUnit(LatLng latLng, boolean animate) {
        clearEventsOnMap();
        if (animate) {
            centerMapWithCustomPadding(latLng, 0, 0, 0, -mDefaultMapMarker.getIntrinsicHeight() / 2);
        } else {
            centerMapWithCustomPaddingWithoutZooming(latLng, 0, 0, 0, -mDefaultMapMarker.getIntrinsicHeight() / 2);
        }
    }

    //occurs in main thread
    private List<Polyline> getPolylines(int polylinesSize) {
        // Grows the cache to at least polylinesSize with empty polylines at zIndex 107 in the
        // track colour, then returns the whole cache, which may be longer. Example: 2 cached and 5
        // requested adds 3.
        if (polylinesSize > mPolylineCache.size()) {
            //need to increase cache size
            final int iterations = polylinesSize - mPolylineCache.size();
            for (int i = 0; i < iterations; ++i) {
                final Polyline p = mMap.addPolyline(new PolylineOptions().zIndex(107).color(getResources().getColor(R.color.map_track_color)).addAll(new ArrayList<LatLng>()));
                mPolylineCache.add(p);
            }
        }
        return mPolylineCache;
    }

    /**
     * Empties the polylines instead of removing them, so getPolylines can reuse them on the next
     * redraw.
     */
    private void clearUnusedPolylines(List<Polyline> unused) {
        for (Polyline polyline : unused) {
            polyline.setPoints(new ArrayList<LatLng>());
        }
    }

    /**
     * Converts 5 screen pixels to degrees. It projects the top-left corner and the point (5, 5)
     * and takes the larger of the latitude and longitude differences. Example: differences of
     * 0.0004° latitude and 0.0005° longitude give 0.0005.
     */
    double getTolerance() {
        final Projection projection = mMap.getProjection();
        final LatLng a = projection.fromScreenLocation(new Point(0, 0));
        final LatLng b = projection.fromScreenLocation(new Point(5 /*5px*/, 5 /*5px*/));

        return Math.max(Math.abs(b.latitude - a.latitude), Math.abs(b.longitude - a.longitude));
    }

    /**
     * Posts to the main thread, so the worker thread can call it. Showing runs the normal
     * placement. Hiding removes every cluster marker and empties the list but leaves mUnitMarkers
     * intact.
     */
    private void hideShowMarkers(final boolean shouldShow) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (shouldShow) {
                        showMarkersOrClusters();
                    } else {
                        if (mMarkerClusters != null) {
                            for (UnitMarkerCluster mMarkerClustersBitmap : mMarkerClusters) {
                                mMarkerClustersBitmap.remove();
                            }

                            mMarkerClusters.clear();
                        }
                    }
                }
            });
        }
    }

    /**
     * Fades alpha over 700 ms and sets the visibility only when the fade ends. The visibility
     * checks elsewhere therefore change only after the animation finishes.
     */
    private void showHideScaleLine(final boolean show) {
        if (mScaleLine != null) {
            mScaleLine.animate().setDuration(700).alpha(show ? 1f : 0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mScaleLine.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }
            });
        }
    }

    /**
     * With grouping on (m_gu "1"), it regroups and replaces the placed clusters only when their
     * unit sets changed; an unchanged result keeps the old markers. Without grouping, it places
     * single markers only when none are placed, so repeated calls do not add duplicates.
     */
    private void showMarkersOrClusters() {
        log.error("showMarkersOrClusters");
        boolean group = false;
        if (Session.getInstance().getCurrUser() != null) {
            group = Session.getInstance().getCurrUser().getCustomProperty("m_gu", "0").equals("1");
        }
        if (group) {

            final List<UnitMarkerCluster> oldBitmapClusters = mMarkerClusters;

            groupMarkersIntoClusters();

            // When the sets are equal, the old list, already on the map, is put back in place of
            // the new list, which has no markers.
            if (clustersAreEqual(oldBitmapClusters, mMarkerClusters)) {
                mMarkerClusters = oldBitmapClusters;
                return;
            }

            try {
                log.error((oldBitmapClusters != null) ? "remove old markers " + oldBitmapClusters.size() : "");
                if (oldBitmapClusters != null) {
                    for (UnitMarkerCluster mMarkerClustersBitmap : oldBitmapClusters) {
                        mMarkerClustersBitmap.remove();
                    }
                    oldBitmapClusters.clear();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            showClustersOnMap();
        } else {
            if (mMarkerClusters == null || mMarkerClusters.size() == 0)
                showMarkersOnMap();
        }
    }

    /**
     * Unlike showMarkersOrClusters, it removes and re-places every marker unconditionally, so
     * changed names, icons and deletions appear.
     */
    public void refreshMarkersOrClusters() {
        boolean group = false;
        if (Session.getInstance().getCurrUser() != null) {
            group = Session.getInstance().getCurrUser().getCustomProperty("m_gu", "0").equals("1");
        }
        if (group) {

            final List<UnitMarkerCluster> oldBitmapClusters = mMarkerClusters;

            groupMarkersIntoClusters();

            if (oldBitmapClusters != null) {
                for (UnitMarkerCluster mMarkerClustersBitmap : oldBitmapClusters) {
                    mMarkerClustersBitmap.remove();
                }
                oldBitmapClusters.clear();
            }
            showClustersOnMap();
        } else {
            final List<UnitMarkerCluster> oldBitmapClusters = mMarkerClusters;

            if (oldBitmapClusters != null) {
                for (UnitMarkerCluster mMarkerClustersBitmap : oldBitmapClusters) {
                    mMarkerClustersBitmap.remove();
                }
                oldBitmapClusters.clear();
            }

            showMarkersOnMap();
        }
    }

    /**
     * Orders clusters by the string form of their first unit marker, ignoring case.
     * clustersAreEqual needs both lists in the same order to compare them pair by pair.
     */
    private Comparator mClustersComparator = new Comparator<UnitMarkerCluster>() {
        @Override
        public int compare(UnitMarkerCluster a1, UnitMarkerCluster a2) {
            return String.CASE_INSENSITIVE_ORDER.compare(a1.getUnitMarkers().get(0).toString(), a2.getUnitMarkers().get(0).toString());
        }
    };

    /**
     * Equal when both lists are non-null, have the same size, and after sorting hold equal
     * unit-marker lists pair by pair. Both lists are sorted in place. Example: single clusters [A,
     * B] and [B, A] sort into the same order and count as equal.
     */
    private boolean clustersAreEqual(List<UnitMarkerCluster> oldClusters, List<UnitMarkerCluster> newClusters) {
        if (oldClusters == null || newClusters == null || oldClusters.size() != newClusters.size())
            return false;

        Collections.sort(oldClusters, mClustersComparator);
        Collections.sort(newClusters, mClustersComparator);

        for (int i = 0; i < oldClusters.size(); i++) {
            if (!oldClusters.get(i).getUnitMarkers().equals(newClusters.get(i).getUnitMarkers()))
                return false;
        }

        return true;
    }

    /**
     * Replaces mMarkerClusters with a new list that has no markers yet, and records the time and
     * zoom. At zoom 15 and above each unit gets its own cluster; below that,
     * DistanceBasedAlgorithm builds the clusters for the current zoom. Without a ready map nothing
     * changes and the old list stays.
     */
    private void groupMarkersIntoClusters() {
        if (mMap != null && mMap.getCameraPosition() != null) {
            mLastReclusteringTime = System.currentTimeMillis();
            mPrevReclusteringZoom = mMap.getCameraPosition().zoom;

            mMarkerClusters = new ArrayList<>();
            if (mPrevReclusteringZoom >= 15) {
                for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                    mMarkerClusters.add(new UnitMarkerCluster(entry.getValue(), mRawClusterBitmap, mDensity));
                }
            } else {
                mMarkerClusters = DistanceBasedAlgorithm.groupMarkersIntoClusters(mUnitMarkers.values(), mMap.getCameraPosition().zoom, mRawClusterBitmap, mDensity);
            }
        }
    }

    /**
     * Wraps each unit marker in a single-unit cluster and places them. The caller must already
     * have removed the previous cluster markers.
     */
    private void showMarkersOnMap() {
        mMarkerClusters = new ArrayList<>();
        for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
            mMarkerClusters.add(new UnitMarkerCluster(entry.getValue(), mRawClusterBitmap, mDensity));
        }
        showClustersOnMap();
    }

    /**
     * Adds a map marker for every cluster. When m_un is "1", it also adds a name marker for each
     * single-unit cluster that has name options; RESTRICT mode builds none.
     */
    private void showClustersOnMap() {
        if (mMarkerClusters != null) {
            log.error("add new markers " + mMarkerClusters.size());
            boolean mShowUnitNames = false;
            if (Session.getInstance().getCurrUser() != null) {
                mShowUnitNames = Session.getInstance().getCurrUser().getCustomProperty("m_un", "1").equals("1");
            }

            for (UnitMarkerCluster mMarkerClustersBitmap : mMarkerClusters) {
                final MarkerOptions markerOptions = mMarkerClustersBitmap.getMarkerOptions(getActivity());
                mMarkerClustersBitmap.setClusterMarker(mMap.addMarker(markerOptions));

                if (mShowUnitNames && mMarkerClustersBitmap.isSingle() && mMarkerClustersBitmap.getUnitMarker().getNameMarkerOptions() != null) {
                    final Marker nameMarker = mMap.addMarker(mMarkerClustersBitmap.getUnitMarker().getNameMarkerOptions());
                    mMarkerClustersBitmap.getUnitMarker().setNameMarker(nameMarker);
                }
            }
        }
    }

    /**
     * Refreshes the front map fragment's cluster menu only while that fragment is visible.
     */
    public void updateClusterMenu() {
        if (((MainActivity) getActivity()).getFrontMapFragment() != null && ((MainActivity) getActivity()).getFrontMapFragment().isVisible())
            ((MainActivity) getActivity()).getFrontMapFragment().update();
    }

    private BitmapDrawable getMarkerDrawableFromFont(int size, int iconId, int color) {
        return getMarkerDrawableFromFont(size, iconId, color, false);
    }

    /**
     * Renders one glyph of the bundled icon font into a bitmap 10% larger than its text bounds,
     * centred horizontally, with the baseline shifted up by the descent. Example: 40 × 50 bounds
     * give a 44 × 55 bitmap and a baseline at 55 − 2 − descent. With withStroke, a 4 px white
     * outline is drawn first, under the fill.
     */
    private BitmapDrawable getMarkerDrawableFromFont(int size, int iconId, int color, boolean withStroke) {
        //inits fonts paint
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(getResources().getColor(color));
        // The size argument is in dp and is converted to pixels here.
        p.setTextSize(UIUtils.dpToPx(size));
        p.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/wialon_icons_font.ttf"));

        p.setTextAlign(Paint.Align.CENTER);
        final String text = getString(iconId);

        final Rect bounds = new Rect();
        p.getTextBounds(text, 0, text.length(), bounds);

        //calculates size of Bitmap
        final Bitmap bitmap = Bitmap.createBitmap((int) (bounds.width() * 1.1f), (int) (bounds.height() * 1.1f), Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(bitmap);
        if (withStroke) {
            Paint strokePaint = new Paint();
            strokePaint.setTextSize(UIUtils.dpToPx(size));
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(4);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setAntiAlias(true);
            strokePaint.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/wialon_icons_font.ttf"));
            strokePaint.setTextAlign(Paint.Align.CENTER);

            canvas.drawText(text, bitmap.getWidth() / 2, bitmap.getHeight() - (bitmap.getHeight() - bounds.height()) / 2 - p.descent(), strokePaint);
        }
        canvas.drawText(text, bitmap.getWidth() / 2, bitmap.getHeight() - (bitmap.getHeight() - bounds.height()) / 2 - p.descent(), p);
        final BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);

        return bitmapDrawable;
    }

    /**
     * Same rendering without an outline, taking a colour value instead of a colour resource id.
     */
    private BitmapDrawable getMarkerDrawableFromFontColor(int size, int iconId, int color) {
        //inits fonts paint
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        p.setTextSize(UIUtils.dpToPx(size));
        p.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/wialon_icons_font.ttf"));

        p.setTextAlign(Paint.Align.CENTER);
        final String text = getString(iconId);

        final Rect bounds = new Rect();
        p.getTextBounds(text, 0, text.length(), bounds);

        //calculates size of Bitmap
        final Bitmap bitmap = Bitmap.createBitmap((int) (bounds.width() * 1.1f), (int) (bounds.height() * 1.1f), Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(bitmap);

        canvas.drawText(text, bitmap.getWidth() / 2, bitmap.getHeight() - (bitmap.getHeight() - bounds.height()) / 2 - p.descent(), p);
        final BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);

        return bitmapDrawable;
    }

    private class ZoomOutClickListener implements View.OnClickListener {

        /**
         * Animates one zoom level out; does nothing before the map is ready.
         */
        @Override
        public void onClick(View v) {
            if (mMap != null)
                mMap.animateCamera(CameraUpdateFactory.zoomOut());
        }
    }

    private class ZoomInClickListener implements View.OnClickListener {

        /**
         * Animates one zoom level in; does nothing before the map is ready.
         */
        @Override
        public void onClick(View v) {
            if (mMap != null)
                mMap.animateCamera(CameraUpdateFactory.zoomIn());
        }
    }

    /**
     * A disabled button is dimmed to 0.3 alpha as well as disabled, so prepareZoomButtons shows
     * the limit visually.
     */
    private void setEnabled(View aView, boolean enabled) {
        aView.setAlpha(enabled ? 1.0f : ZOOM_BUTTONS_ALPHA);
        aView.setEnabled(enabled);
    }

}
