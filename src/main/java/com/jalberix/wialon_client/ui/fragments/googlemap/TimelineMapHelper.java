/*
 * Draws timeline events on a Google Map and keeps track of them so they can be hidden, shown,
 * raised, removed or framed by the camera. addTimelineEvent waits 300 ms, then draws either a
 * point event as a tinted, numbered pin, or a trip as polylines built on a background task with
 * circle markers at both ends. Drawn objects go into a static map keyed by the caller's hash,
 * which every instance of the helper shares. totalBoundsBuilder collects positions so showMapItems
 * can fit the camera to everything, and centerOnEvent raises maxZIndex to lift the focused item
 * above the rest.
 */
package com.jalberix.wialon_client.ui.fragments.googlemap;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.ui.views.timeline.OnAttachEventListener;
import com.jalberix.wialon_client.ui.views.timeline.PopupEventEntity;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.maps.CohenSutherlandClipper;
import com.jalberix.wialon_client.utils.maps.DouglasPeuckerReducer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimelineMapHelper {
    final private GoogleMapFragment fragment;
    final private GoogleMap map;
    final private Activity activity;
    final private PaddingsGetter paddingsGetter;

    /**
     * All timeline objects on map.
     * Key is hash of events, which objects are drawn
     * Value - Marker for one point events,
     * PolyMarker for trip events
     **/
    final private static ConcurrentHashMap<Integer, Object> MAP_OBJECTS =
            new ConcurrentHashMap<Integer, Object>();

    /**
     * Replaced on every addTimelineEvent call, so a trip still drawing in the background reports
     * to whichever listener was set last.
     */
    private OnAttachEventListener attachEventListener;

    /**
     * Grows with each added event and is reset only by clear(true) or by a removal with updBounds.
     * Building it while empty throws, which showMapItems catches.
     */
    private LatLngBounds.Builder totalBoundsBuilder = new LatLngBounds.Builder();

    /**
     * Starts at 101, the z-index given to every polyline and trip marker. centerOnEvent increments
     * it, and removeTimelineEvent resets it.
     */
    private float maxZIndex = 101;

    public TimelineMapHelper(GoogleMapFragment fragment, GoogleMap map, PaddingsGetter paddingsGetter) {
        this.map = map;
        this.fragment = fragment;
        this.activity = fragment.getActivity();
        this.paddingsGetter = paddingsGetter;
    }

    /**
     * Counts only objects already drawn; events still waiting on the 300 ms delay or the
     * background task are not included.
     */
    public int getSize() {
        return MAP_OBJECTS.size();
    }

    /**
     * With clearAll, clear(updBounds) empties the map first, so the hash lookup below finds
     * nothing and the method stops there. Without clearAll, only the hashed object is removed, and
     * updBounds then rebuilds the bounds from what remains.
     */
    public void removeTimelineEvent(boolean clearAll, int hash, boolean updBounds) {
        maxZIndex = 101;
        if (clearAll) {
            clear(updBounds);
        }
        if (MAP_OBJECTS.containsKey(hash)) {
            Object obj = MAP_OBJECTS.get(hash);
            if (obj instanceof Marker) {
                ((Marker) obj).remove();
            } else {
                ((PolyMarker) obj).remove();
            }
            MAP_OBJECTS.remove(hash);
            if (updBounds) {
                // The rebuild runs only when the hash was found. Trips add only their start and
                // end marker positions here, while addTimelineTrip adds the corners of the whole
                // track.
                totalBoundsBuilder = new LatLngBounds.Builder();
                if (!clearAll) { // if we need just update bounds after clearing
                    // iterate over all map objects and calculate new bounds
                    for (Map.Entry<Integer, Object> entry : MAP_OBJECTS.entrySet()) {
                        Object obj1 = entry.getValue();
                        if (obj1 instanceof Marker) {
                            Marker marker = (Marker) obj1;
                            // Each remaining item goes back to z-index 101, undoing earlier raises
                            // made by centerOnEvent.
                            marker.setZIndex(maxZIndex);
                            totalBoundsBuilder.include(marker.getPosition());
                        } else {
                            PolyMarker marker = (PolyMarker) obj1;
                            marker.setZIndex(maxZIndex);
                            totalBoundsBuilder.include(marker.start.getPosition());
                            totalBoundsBuilder.include(marker.end.getPosition());
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the listener, then picks the drawing path after a 300 ms delay. The hash given here
     * is the key that removeTimelineEvent and centerOnEvent use later, and centerOnEvent looks it
     * up through getEvent().getHashCode().
     */
    public void addTimelineEvent(final PopupEventEntity popupEventEntity, final int hash, OnAttachEventListener attachEventListener) {
        this.attachEventListener = attachEventListener;
        final Event event = popupEventEntity.getEvent();
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, and the map calls then run on that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // draw point/marker instead line
                if (event.timelineState == Event.ST_FILLED || event.timelineState == Event.ST_THEFT ||
                        event.trackCoordinates == null || event.trackCoordinates.size() <= 0) {
                    addTimelineMarker(event, popupEventEntity.getColor(), popupEventEntity.getMarkerIndex(), hash);
                } else {
                    addTimelineTrip(event, popupEventEntity.getToneColor(), hash);
                }
            }
        }, 300);
    }

    /**
     * Frames the camera on the track's min/max corners, using the screen size and 100 px padding,
     * and keeps that update on the event. The same corners are added to the total bounds.
     */
    private void addTimelineTrip(Event event, int color, int hash) {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        LatLng minCoordinates = new LatLng(event.trackCoordinates.getMinLat(), event.trackCoordinates.getMinLon());
        boundsBuilder.include(minCoordinates);
        totalBoundsBuilder.include(minCoordinates);
        LatLng maxCoordinates = new LatLng(event.trackCoordinates.getMaxLat(), event.trackCoordinates.getMaxLon());
        boundsBuilder.include(maxCoordinates);
        totalBoundsBuilder.include(maxCoordinates);
        boundsBuilder.build();
        event.cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),
                activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels, 100);
        // The camera is moved before drawTimelineTrip, which reads the visible region to decide
        // where to clip.
        fragment.changeCameraWithMaxZoom((CameraUpdate) event.cameraUpdate, true);
        drawTimelineTrip(event, color, hash);
    }

    private void addTimelineMarker(Event event, int color, int markerIndex, int hash) {
        // Latitude comes from from.y and longitude from from.x.
        LatLng position = new LatLng(event.from.y, event.from.x);
        totalBoundsBuilder.include(position);
        event.cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, GoogleMapFragment.MAX_MAP_CENTER_ZOOM);
        fragment.changeCamera((CameraUpdate) event.cameraUpdate, true);
        GooglemapUtils.getMarkerDrawable(activity, 35, R.string.icon_map_pin, color, false);
        // The vector pin is tinted with the event color and numbered with markerIndex. A scaler of
        // 1 keeps it at its intrinsic size.
        Drawable d = DrawableCompat.wrap(VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_timeline_marker, null));
        DrawableCompat.setTint(d, color);
        final BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(GooglemapUtils.getTimelineMarkerBitmap(d, String.valueOf(markerIndex), 1));
        MarkerOptions markerOptions = new MarkerOptions().position(position).icon(markerIcon);
        Marker marker = map.addMarker(markerOptions);
        MAP_OBJECTS.put(hash, marker);
        if (attachEventListener != null) {
            // marker is drawn
            attachEventListener.onEventAttached(true);
        }
    }

    /**
     * Padding is zeroed so the visible region covers the whole map view, then restored in the
     * left, top, right, bottom order that setPadding expects. The region and tolerance are passed
     * to the background task.
     */
    private void drawTimelineTrip(Event event, int color, int hash) {
        List<LatLng> track = event.trackCoordinates.getGoogleList();
        double tolerance = fragment.getTolerance();
        map.setPadding(0, 0, 0, 0);
        LatLngBounds visibleRegionBounds = map.getProjection().getVisibleRegion().latLngBounds;
        int paddings[] = paddingsGetter.getPaddings();
        map.setPadding(paddings[0], paddings[1], paddings[2], paddings[3]);
        int zoom = Math.round(map.getCameraPosition().zoom);

        new PolylineDrawerTask(track, visibleRegionBounds, tolerance, color, hash, event.timelineState).execute();
    }

    /**
     * Removes all timeline objects from map,
     * optionally resetting the total bounds
     */
    public void clear(boolean clearBounds) {
        // Removes every drawn object from the map before emptying the registry. Without
        // clearBounds the accumulated bounds survive, so showMapItems still frames the earlier
        // events.
        for (Map.Entry<Integer, Object> entry : MAP_OBJECTS.entrySet()) {
            Object obj = entry.getValue();
            if (obj instanceof Marker) {
                ((Marker) obj).remove();
            } else {
                ((PolyMarker) obj).remove();
            }
        }
        MAP_OBJECTS.clear();
        if (clearBounds) {
            totalBoundsBuilder = new LatLngBounds.Builder();
        }
    }

    /**
     * Makes every object visible, then fits all accumulated positions with 100 px padding. With no
     * events added, build throws and the camera stays where it is.
     */
    public void showMapItems() {
        for (Map.Entry<Integer, Object> entry : MAP_OBJECTS.entrySet()) {
            Object obj = entry.getValue();
            if (obj instanceof Marker) {
                ((Marker) obj).setVisible(true);
            } else {
                ((PolyMarker) obj).setVisible(true);
            }
        }
        try {
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(
                    totalBoundsBuilder.build(), 100);
            fragment.changeCameraWithMaxZoomTest(update, true);
        } catch (Exception e) {
        }
    }

    public void centerOnEvent(PopupEventEntity event) {
        // Each call goes one above the last, so the most recently centered item draws on top. The
        // event must already be drawn, because its object is looked up by hash.
        maxZIndex += 1;
        Object obj = MAP_OBJECTS.get(event.getEvent().getHashCode());
        if (obj instanceof Marker) {
            ((Marker) obj).setZIndex(maxZIndex);
        } else {
            ((PolyMarker) obj).setZIndex(maxZIndex);
        }
        try {
            Event timelineEvent = event.getEvent();
            // Point events are centered at the maximum center zoom. Trips are framed by their
            // track corners with 100 px padding, and trips with no track leave the camera
            // unchanged.
            if (timelineEvent.timelineState == Event.ST_THEFT
                    || timelineEvent.timelineState == Event.ST_FILLED) {
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(timelineEvent.from.y,
                        timelineEvent.from.x), GoogleMapFragment.MAX_MAP_CENTER_ZOOM);
                fragment.changeCamera(cu, true);
            } else if (timelineEvent.trackCoordinates != null) {
                LatLng minCoordinates = new LatLng(timelineEvent.trackCoordinates.getMinLat(),
                        timelineEvent.trackCoordinates.getMinLon());
                LatLng maxCoordinates = new LatLng(timelineEvent.trackCoordinates.getMaxLat(),
                        timelineEvent.trackCoordinates.getMaxLon());
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(
                        new LatLngBounds.Builder()
                                .include(minCoordinates)
                                .include(maxCoordinates)
                                .build(),
                        100);
                fragment.changeCameraWithMaxZoomTest(update, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides objects without removing them, so their entries stay and showMapItems can show them
     * again.
     */
    public void hideMapItems() {
        for (Map.Entry<Integer, Object> entry : MAP_OBJECTS.entrySet()) {
            Object obj = entry.getValue();
            if (obj instanceof Marker) {
                ((Marker) obj).setVisible(false);
            } else {
                ((PolyMarker) obj).setVisible(false);
            }
        }
    }

    /**
     * Groups one trip's polylines (one or more paths) with its start and end markers so they are
     * removed, shown or raised together.
     */
    private class PolyMarker {
        private final Marker start;
        private final Marker end;
        private final List<Polyline> polylines;

        public PolyMarker(List<Polyline> polyline, Marker start, Marker end) {
            this.polylines = polyline;
            this.start = start;
            this.end = end;
        }

        public void remove() {
            start.remove();
            end.remove();
            for (Polyline polyline : polylines) {
                polyline.remove();
            }
        }

        public void setVisible(boolean visible) {
            start.setVisible(visible);
            end.setVisible(visible);
            for (Polyline polyline : polylines) {
                polyline.setVisible(visible);
            }
        }

        public void setZIndex(float zIndex) {
            start.setZIndex(zIndex);
            end.setZIndex(zIndex);
            for (Polyline polyline : polylines) {
                polyline.setZIndex(zIndex);
            }
        }
    }

    /**
     * Poly line drawer, where simplification and
     * clipping algorithms are running in background thread
     */
    private class PolylineDrawerTask extends AsyncTask<Void, Void, List<PolylineOptions>> {
        private final List<LatLng> coordinates;
        private final LatLngBounds visibleRegionBounds;
        /**
         * Two dp converted to pixels.
         */
        private final float lineWidth;
        private final double tolerance;
        private final int color;
        private final int timelineType;
        private final int identifier;

        PolylineDrawerTask(List<LatLng> coordinates, LatLngBounds visibleRegionBounds, double tolerance, int color, int hash, int timelineType) {
            this.coordinates = coordinates;
            this.visibleRegionBounds = visibleRegionBounds;
            this.tolerance = tolerance;
            this.color = color;
            this.identifier = hash;
            this.timelineType = timelineType;
            int stroke = 2;
            lineWidth = UIUtils.dpToPx(stroke);
        }

        @Override
        protected List<PolylineOptions> doInBackground(Void... voids) {
            // Simplifies the track with the given tolerance, then clips it to the visible region
            // only when more than ACCEPTABLE_POINTS_NUMBER points remain. Otherwise one copy of
            // the whole path is used.
            try {
                List<LatLng> drawPoints = DouglasPeuckerReducer.simplify(coordinates, tolerance);
                List<List<LatLng>> clippedPaths;
                if (drawPoints.size() > GoogleMapFragment.ACCEPTABLE_POINTS_NUMBER) {
                    // Clipping returns a list of paths, so one track can become several polylines.
                    clippedPaths = CohenSutherlandClipper.clipBounds(visibleRegionBounds, drawPoints);
                } else {
                    clippedPaths = new ArrayList<List<LatLng>>() {
                        {
                            add(new ArrayList<LatLng>(drawPoints));
                        }
                    };
                }
                List<PolylineOptions> polylineOptionsList = new ArrayList<>();
                for (List<LatLng> drawPart : clippedPaths) {
                    final PolylineOptions polylineOptions = new PolylineOptions()
                            .width(lineWidth)
                            .color(color)
                            .addAll(drawPart)
                            .zIndex(101);
                    polylineOptionsList.add(polylineOptions);
                }
                return polylineOptionsList;
            } catch (Exception | StackOverflowError exc) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<PolylineOptions> polylineOptions) {
            // The start point is the first point of the first polyline and the finish is the last
            // point of the last one. After clipping, these are the visible ends rather than the
            // ends of the track.
            if (polylineOptions != null && !polylineOptions.isEmpty()) {
                List<Polyline> polylines = addPolylines(polylineOptions);
                LatLng eventTrackStart = polylines.get(0).getPoints().get(0);
                final Polyline lastPolyline = polylines.get(polylines.size() - 1);
                LatLng eventTrackFinish = lastPolyline.getPoints().get(lastPolyline.getPoints().size() - 1);
                // mutate gives each copy its own state, so the stroke and color set on one do not
                // change the other. The start circle is white and the finish circle is filled with
                // the trip color.
                GradientDrawable backgroundStart = (GradientDrawable) activity.getResources().getDrawable(R.drawable.timeline_map_circle).mutate();
                GradientDrawable backgroundEnd = (GradientDrawable) activity.getResources().getDrawable(R.drawable.timeline_map_circle).mutate();
                backgroundStart.setStroke((int) UIUtils.dpToPx(2f), color);
                backgroundStart.setColor(Color.WHITE);
                backgroundEnd.setStroke((int) UIUtils.dpToPx(2f), color);
                backgroundEnd.setColor(color);
                Marker markerStart = map.addMarker(new MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .position(eventTrackStart)
                        .icon(getMarkerIconFromDrawable(backgroundStart))
                        .zIndex(101));
                Marker markerFinish = map.addMarker(new MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .position(eventTrackFinish)
                        .icon(getMarkerIconFromDrawable(backgroundEnd))
                        .zIndex(101));
                // The trip enters the registry only here, on the main thread, after its polylines
                // and markers exist.
                MAP_OBJECTS.put(identifier, new PolyMarker(polylines, markerStart, markerFinish));
                if (attachEventListener != null) {
                    // line is drawn
                    attachEventListener.onEventAttached(true);
                }
            } else {
                // A null or empty result shows an error and tells the listener that nothing was
                // attached.
                UIUtils.showError(activity, activity.getString(R.string.error_drawing_event));
                if (attachEventListener != null) {
                    attachEventListener.onEventAttached(false);
                }
            }

        }

    }

    /**
     * Renders the drawable at its intrinsic size, which must be positive for createBitmap to
     * succeed.
     */
    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);

    }

    /**
     * Keeps the order of the options, so the first and last polylines match the first and last
     * clipped paths.
     */
    private List<Polyline> addPolylines(List<PolylineOptions> polylineOptions) {
        final List<Polyline> polylines = new ArrayList<>();
        for (PolylineOptions options : polylineOptions) {
            polylines.add(map.addPolyline(options));
        }
        return polylines;
    }

    /**
     * Must return at least four values in left, top, right, bottom order, as they are passed to
     * setPadding.
     */
    public interface PaddingsGetter {
        int[] getPaddings();
    }

}
