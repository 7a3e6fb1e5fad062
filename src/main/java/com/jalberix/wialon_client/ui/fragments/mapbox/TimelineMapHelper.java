/*
 * Draws timeline events on a Mapbox map, either as one tinted, numbered marker or as a trip
 * polyline with start and finish circles, each stored under an integer id. Two static maps are
 * shared by every instance. MAP_SOURCE_OBJECTS keeps the options needed to rebuild each item, and
 * MAP_OBJECTS keeps the annotations now on the map, so items can be hidden and shown again without
 * recomputing them. totalBoundsBuilder collects marker positions and trip corner points so
 * showMapItems can fit the camera to everything. addTimelineEvent draws after a 300 ms delay; a
 * trip is simplified on a background task and stored in both maps only when that task finishes,
 * and then the attach listener learns whether drawing worked.
 */
package com.jalberix.wialon_client.ui.fragments.mapbox;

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

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.ui.views.timeline.OnAttachEventListener;
import com.jalberix.wialon_client.ui.views.timeline.PopupEventEntity;
import com.jalberix.wialon_client.utils.UIUtils;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.exceptions.InvalidLatLngBoundsException;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TimelineMapHelper {
    /**
     * Static, so it is shared by all helper instances. Keys are request ids and values are a
     * Marker or a PolyMarker.
     */
    private static final ConcurrentHashMap<Integer, Object> MAP_OBJECTS = new ConcurrentHashMap<>();
    /**
     * Holds a MarkerOptions or a SourcePolyMarker per id. It outlives clear(false), which is what
     * lets showMapItems and centerOnEvent rebuild items.
     */
    private static final ConcurrentHashMap<Integer, Object> MAP_SOURCE_OBJECTS = new ConcurrentHashMap<>();
    private final MapboxMap map;
    private final MapboxFragment fragment;
    private final Activity activity;
    private  final PaddingsGetter paddingsGetter;
    private OnAttachEventListener attachEventListener;


    /**
     * Replaced with a fresh builder by clear(true) and by removeTimelineEvent with
     * removeFromMemory, because points cannot be taken out of a builder.
     */
    private LatLngBounds.Builder totalBoundsBuilder = new LatLngBounds.Builder();

    public TimelineMapHelper(MapboxFragment fr, MapboxMap map, PaddingsGetter paddingsGetter) {
        this.map = map;
        this.fragment = fr;
        activity = fr.getActivity();
        this.paddingsGetter = paddingsGetter;
    }

    /**
     * Counts stored sources, so hidden items still count.
     */
    public  int getSize(){
        return MAP_SOURCE_OBJECTS.size();
    }


    /**
     * Calling it with removeAllEvents true runs clear first, which empties MAP_OBJECTS, so the id
     * lookup below then finds nothing; hideMapItems relies on this by passing -1.
     */
    public void removeTimelineEvent(boolean removeAllEvents, int hashCode, boolean removeFromMemory) {
        if (removeAllEvents) {
            clear(removeFromMemory);
        }
        if (MAP_OBJECTS.containsKey(hashCode)) {
            Object object = MAP_OBJECTS.get(hashCode);
            // Any value that is not a Marker is treated as a PolyMarker.
            if (object instanceof Marker) {
                ((Marker) object).remove();
            } else {
                ((PolyMarker) object).remove();
            }
            // Only a removal from memory drops the source. The bounds are then rebuilt from the
            // sources that remain.
            if (removeFromMemory) {
                MAP_SOURCE_OBJECTS.remove(hashCode);
                totalBoundsBuilder = new LatLngBounds.Builder();
                if (!removeAllEvents) {
                    for (ConcurrentHashMap.Entry<Integer, Object> entry : MAP_SOURCE_OBJECTS.entrySet()) {
                        Object objectFromMap = entry.getValue();
                        if (objectFromMap instanceof MarkerOptions) {
                            MarkerOptions options = ((MarkerOptions) objectFromMap);
                            totalBoundsBuilder.include(options.getPosition());
                        } else {
                            SourcePolyMarker polyMarker = (SourcePolyMarker) objectFromMap;
                            // When the bounds are rebuilt, a trip adds its start and finish circle
                            // positions.
                            totalBoundsBuilder.include(polyMarker.start.getPosition());
                            totalBoundsBuilder.include(polyMarker.end.getPosition());
                        }
                    }
                }
            }
        }
    }

    /**
     * The listener goes into a shared field, so it is the one notified for any draw that finishes
     * after this call.
     */
    public void addTimelineEvent(final PopupEventEntity entity, final int timelineId, final OnAttachEventListener listener) {
        attachEventListener = listener;
        final Event event = entity.getEvent();
        // new Handler() binds to the calling thread's looper, so this must be called from a looper
        // thread such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (event.timelineState == Event.ST_FILLED || event.timelineState == Event.ST_THEFT || event.trackCoordinates == null || event.trackCoordinates.size() <= 0) {
                    //timeline state -2 or -3, or no trackCoordinates: draw a single marker
                    addTimelineMarker(event, entity.getColor(),entity.getMarkerIndex(), timelineId);
                } else {
                    // Trips use the entity's tone color, while single markers use its plain color
                    // and marker index.
                    addTimelineTrip(event, entity.getToneColor(), timelineId);
                }
            }
        },300);

    }

    /**
     * Make trip and add in to map
     * @param event trip object for draw in map
     * @param color tone color
     * @param requestId request id
     */
    private void addTimelineTrip(final Event event, int color, int requestId) {

        // The view box is built only from the two corners of the track's bounding box. For
        // example, min (10, 20) and max (11, 21) give a center of (10.5, 20.5).
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLng latLng = new LatLng(event.trackCoordinates.getMinLat(), event.trackCoordinates.getMinLon());
        builder.include(latLng);
        totalBoundsBuilder.include(latLng);

        latLng = new LatLng(event.trackCoordinates.getMaxLat(), event.trackCoordinates.getMaxLon());
        builder.include(latLng);
        totalBoundsBuilder.include(latLng);

        LatLngBounds bounds = builder.build();
        float zoom = (float) fragment.getBoundsZoomLevel(bounds);
        // Zoom is capped at 16, the same level used for single markers, so a very short trip does
        // not zoom in further.
        if (zoom > 16.0F) {
            zoom = 16.0F;
        }
        // The camera update is kept on the event for later use.
        event.cameraUpdate = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), zoom);

        fragment.changeCameraWithMaxZoom((CameraUpdate) event.cameraUpdate, true);

        // The camera move is requested first; the polyline appears later, when the background task
        // completes.
        drawTimelineTrip(event, color, requestId);
    }

    /**
     * Make marker and add it to map
     *
     * @param event       event object for draw in map
     * @param color       marker color
     * @param markerIndex index drawn on the marker
     * @param requestId   request id
     */
    private void addTimelineMarker(Event event, int color, int markerIndex, int requestId) {
        // from.y is used as latitude and from.x as longitude.
        LatLng latLng = new LatLng(event.from.y, event.from.x);
        totalBoundsBuilder.include(latLng);
        event.cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 16.0);
        fragment.changeCamera((CameraUpdate) event.cameraUpdate, true);
        Drawable circle = VectorDrawableCompat.create(activity.getResources(),
                R.drawable.ic_timeline_marker, null);
        // The drawable is wrapped so DrawableCompat tinting works on every API level.
        circle = DrawableCompat.wrap(circle);
        DrawableCompat.setTint(circle, color);
        Bitmap bmp = MapboxUtils.getTimelineMarkerBitmap(circle, String.valueOf(markerIndex), 1);

        Icon icon = IconFactory.getInstance(activity).fromBitmap(bmp);

        MarkerOptions options = new MarkerOptions().position(latLng).icon(icon);
        Marker marker = map.addMarker(options);
        // Markers are stored in both maps right away and report success at once, unlike trips.
        MAP_OBJECTS.put(requestId, marker);
        MAP_SOURCE_OBJECTS.put(requestId, options);

        if (attachEventListener != null) {
            attachEventListener.onEventAttached(true);
        }
    }

    /**
     * Draw trip in the map
     *  @param event        trip object for draw in map
     * @param color        tone color
     * @param timelineId timeline id
     */
    @SuppressWarnings("unchecked")
    private void drawTimelineTrip(Event event, int color, int timelineId) {

        List<LatLng> coordinates = event.trackCoordinates.getMapboxList();
        double tolerance = fragment.getTolerance();

        // Padding is set to zero so the visible region covers the whole view. The padding from
        // paddingsGetter is applied again right after, in left, top, right, bottom order.
        map.setPadding(0,0,0,0);

        LatLngBounds visibleRegionBounds = map.getProjection().getVisibleRegion().latLngBounds;

        final int[] paddings = paddingsGetter.getPaddings();

        map.setPadding(paddings[0], paddings[1], paddings[2], paddings[3]);

        int zoom = Math.round((float) map.getCameraPosition().zoom);

        (new PolylineDrawerTask(coordinates, visibleRegionBounds, tolerance, color, timelineId, event.timelineState)).execute();

    }


    /**
     * This always removes the live annotations. With cleareMemory true it also forgets the sources
     * and the bounds; without it, showMapItems can rebuild everything.
     */
    public void clear(boolean cleareMemory) {
        for (ConcurrentHashMap.Entry<Integer, Object> entry : MAP_OBJECTS.entrySet()) {
            Object object = entry.getValue();
            if (object instanceof Marker) {
                ((Marker) object).remove();
            } else {
                ((PolyMarker) object).remove();
            }
        }
        MAP_OBJECTS.clear();
        if (cleareMemory) {
            MAP_SOURCE_OBJECTS.clear();
            totalBoundsBuilder = new LatLngBounds.Builder();
        }
    }

    /**
     * Re-adds each stored source and fits the camera to the total bounds. If the builder cannot
     * form bounds, for example when nothing was added, the exception is logged and the camera does
     * not move.
     */
    public void showMapItems() {
        for (ConcurrentHashMap.Entry<Integer, Object> entry : MAP_SOURCE_OBJECTS.entrySet()) {
            addMapObject(entry);
        }
        try {
            LatLngBounds bounds = totalBoundsBuilder.build();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(),
                    (float) fragment.getBoundsZoomLevel(bounds));
            fragment.changeCameraWithMaxZoom(cameraUpdate, true);
        } catch (InvalidLatLngBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the live annotations but keeps the sources. The loop skips the selected event, so
     * every other entry is added first and the selected one is added after them.
     */
    public void centerOnEvent(PopupEventEntity entity) {
        removeTimelineEvent(true, -1, false);
        ConcurrentHashMap.Entry<Integer, Object> toRemoveEntry = null;
        for (ConcurrentHashMap.Entry<Integer, Object> entry : MAP_SOURCE_OBJECTS.entrySet()) {
            // The key is compared with event.getHashCode(), so that value must match the id the
            // event was added with.
            if (entry.getKey().intValue() == entity.getEvent().getHashCode()) {
                toRemoveEntry = entry;
                continue;
            }
            addMapObject(entry);
        }
        if (toRemoveEntry != null) {
            addMapObject(toRemoveEntry);
        }
        try {
            Event evt = entity.getEvent();
            // Marker-type states zoom to 16 at the start point, and trips fit their track box. A
            // trip with no track coordinates leaves the camera unchanged.
            if (evt.timelineState == Event.ST_THEFT || evt.timelineState == Event.ST_FILLED) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(evt.from.y, evt.from.x), 16.0);
                fragment.changeCamera(cameraUpdate, true);
            } else if (evt.trackCoordinates != null) {
                LatLngBounds bounds = new LatLngBounds.Builder().include(
                        new LatLng(evt.trackCoordinates.getMinLat(),
                                evt.trackCoordinates.getMinLon()))
                        .include(new LatLng(evt.trackCoordinates.getMaxLat(),
                                evt.trackCoordinates.getMaxLon())).build();

                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(),
                        (float) fragment.getBoundsZoomLevel(bounds));
                fragment.changeCameraWithMaxZoom(cameraUpdate, true);
            }
        } catch (InvalidLatLngBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds annotations from a source entry and puts the new live objects in MAP_OBJECTS under
     * the same key. The source itself is left unchanged.
     */
    @SuppressWarnings("unchecked")
    private void addMapObject(ConcurrentHashMap.Entry<Integer, Object> entry) {
        Object sourceObject = entry.getValue();
        if (sourceObject instanceof MarkerOptions) {
            Marker marker = map.addMarker((MarkerOptions) sourceObject);
            MAP_OBJECTS.put(entry.getKey(), marker);
        } else {
            SourcePolyMarker polyMarker = (SourcePolyMarker) sourceObject;
            List<Polyline> polylines = map.addPolylines(polyMarker.polylineOptions);

            MarkerView start = map.addMarker(polyMarker.start);
            MarkerView end = map.addMarker(polyMarker.end);

            MAP_OBJECTS.put(entry.getKey(), new PolyMarker(polylines, start, end));
        }
    }

    /**
     * Keeps sources and bounds, so a later showMapItems restores the same items.
     */
    public void hideMapItems() {
        removeTimelineEvent(true, -1, false);
    }

    @SuppressWarnings("unchecked")
    private class PolylineDrawerTask extends AsyncTask<Void, Void, List<PolylineOptions>> {
        private final List<LatLng> coordinates;
        private final LatLngBounds visibleRegionBounds;
        private final double tolerance;
        private final int color;
        private final int identifier;
        private final int timelineType;
        private final float lineWidth;

        PolylineDrawerTask(List<LatLng> coordinates, LatLngBounds visibleRegionBounds, double tolerance, int color, int identifier, int timelineType) {
            this.coordinates = coordinates;
            this.visibleRegionBounds = visibleRegionBounds;
            this.tolerance = tolerance;
            this.color = color;
            this.identifier = identifier;
            this.timelineType = timelineType;
            // Line width is converted from 2 dp to pixels once per task.
            this.lineWidth = UIUtils.dpToPx(2);
        }

        @Override
        protected List<PolylineOptions> doInBackground(Void... voids) {
            List<List<LatLng>> drawPoints;
            try {
                final List<LatLng> simplified = Algorithms.simplify(coordinates, tolerance);

                // Above 2000 simplified points, the track is clipped to the visible region
                // captured before the task started, which can give several pieces. Otherwise a
                // single copied piece is drawn.
                if (simplified.size() > 2000) {
                    drawPoints = Algorithms.clipBounds(visibleRegionBounds, simplified);
                } else {
                    List<List<LatLng>> list = new ArrayList<List<LatLng>>() {{
                        add(new ArrayList<>(simplified));
                    }};
                    drawPoints = list;
                }

                List<PolylineOptions> options = new ArrayList<>();

                for (List<LatLng> points : drawPoints) {
                    options.add(new PolylineOptions().width(lineWidth).color(color).addAll(points));
                }
                return options;
            } catch (Exception | StackOverflowError e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<PolylineOptions> polylineOptions) {
            // On failure nothing is stored in either map, so a later remove for this id does
            // nothing.
            if (polylineOptions == null || polylineOptions.isEmpty()) {
                UIUtils.showError(activity, activity.getString(R.string.error_drawing_event));

                if (attachEventListener != null) {
                    attachEventListener.onEventAttached(false);
                }
            } else {
                List<Polyline> polylines = map.addPolylines(polylineOptions);

                // The start circle goes at the first point of the first piece, and the finish
                // circle at the last point of the last piece.
                LatLng start = polylines.get(0).getPoints().get(0);

                List<LatLng> points = polylines.get(polylines.size() - 1).getPoints();
                LatLng finish = points.get(polylines.get(polylines.size() - 1).getPoints().size() - 1);

                // mutate() so the two circles don't share one drawable state
                GradientDrawable drawableStart = (GradientDrawable) activity.getResources()
                        .getDrawable(R.drawable.timeline_map_circle).mutate();

                GradientDrawable drawableFinish = (GradientDrawable) activity.getResources()
                        .getDrawable(R.drawable.timeline_map_circle).mutate();

                // The start circle is white with a colored ring, and the finish circle is filled
                // with the trip color.
                drawableStart.setStroke((int) UIUtils.dpToPx(2), color);
                drawableStart.setColor(Color.WHITE);

                drawableFinish.setStroke((int) UIUtils.dpToPx(2), color);
                drawableFinish.setColor(color);

                Icon iconStart = IconFactory.getInstance(activity)
                        .fromBitmap(getMarkerIconFromDrawable(drawableStart));

                Icon iconFinish = IconFactory.getInstance(activity)
                        .fromBitmap(getMarkerIconFromDrawable(drawableFinish));

                // Anchoring at 0.5, 0.5 centers each circle on its endpoint.
                MarkerViewOptions startOptions = new MarkerViewOptions().anchor(0.5F, 0.5F).position(start).icon(iconStart);
                MarkerView startMarker = map.addMarker(startOptions);

                MarkerViewOptions finishOptions = new MarkerViewOptions().anchor(0.5F, 0.5F).position(finish).icon(iconFinish);

                MarkerView finishMarker = map.addMarker(finishOptions);

                // The source and live forms are stored only here, once drawing has succeeded.
                MAP_SOURCE_OBJECTS.put(identifier, new SourcePolyMarker(polylineOptions, startOptions, finishOptions));
                MAP_OBJECTS.put(identifier, new PolyMarker(polylines, startMarker, finishMarker));

                if (attachEventListener != null) {
                    attachEventListener.onEventAttached(true);
                }
            }

        }

        /**
         * Renders the drawable at its intrinsic size. That size must be positive, because
         * createBitmap rejects zero width or height.
         */
        private Bitmap getMarkerIconFromDrawable(Drawable drawable) {
            Canvas canvas = new Canvas();
            Bitmap bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888
            );

            canvas.setBitmap(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            return bitmap;
        }
    }

    /**
     * Live annotations for one trip; remove() takes both circles and every polyline piece off the
     * map.
     */
    private class PolyMarker {
        private final List<Polyline> polylines;
        private final Marker start;
        private final Marker end;
        PolyMarker(List<Polyline> polylines, Marker start, Marker end) {
            this.polylines = polylines;
            this.start = start;
            this.end = end;
        }

        void remove() {
            this.start.remove();
            this.end.remove();
            for (Polyline polyline : polylines) {
                polyline.remove();
            }
        }

    }

    /**
     * Everything needed to redraw one trip: the polyline pieces and the start and finish circle
     * options.
     */
    private class SourcePolyMarker {
        private final List<PolylineOptions> polylineOptions;
        private final MarkerViewOptions start;
        private final MarkerViewOptions end;
        SourcePolyMarker(List<PolylineOptions> polylineOptions, MarkerViewOptions start, MarkerViewOptions end) {
            this.polylineOptions = polylineOptions;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Gives the map padding as at least four values in left, top, right, bottom order. It is read
     * again on each trip draw.
     */
    public interface  PaddingsGetter{
        int[] getPaddings();
    }
}
