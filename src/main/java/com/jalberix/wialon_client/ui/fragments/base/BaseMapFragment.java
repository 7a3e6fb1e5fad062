package com.jalberix.wialon_client.ui.fragments.base;

import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.ui.views.timeline.OnAttachEventListener;
import com.jalberix.wialon_client.ui.views.timeline.PopupEventEntity;
import com.jalberix.wialon_client.utils.SessionHandler;

/**
 * Map fragment that MainActivity drives, whatever map it shows. The map is chosen by
 * {@link com.jalberix.wialon_client.BuildConfig#MAPS_API} (see WialonApp.getMapFragment). The
 * "unit_id_key" argument is -1 while all units are shown, otherwise the id of the active unit.
 */
public abstract class BaseMapFragment extends BaseHeaderFragment implements SessionHandler {
    /**
     * Layer value that makes initMapLayer take the layer from the user's "m_ml" property.
     */
    private static final int MAP_LAYER_FROM_USER = -1;

    /**
     * A new session may belong to another user, so the map layer is taken from the user's
     * properties again.
     */
    @Override
    public void onNewSession() {
        initMapLayer(MAP_LAYER_FROM_USER);
    }

    /**
     * Sets map paddings in pixels. -1 keeps that side's previous padding
     */
    public abstract void setMapPadding(int left, int top, int right, int bottom, boolean changeCamera);

    public abstract void centerMap(double latitude, double longitude);

    /**
     * Centers the map so that a unit marker at the point is not covered by the panels
     */
    public abstract void centerMapWithMarkerPadding(double latitude, double longitude);

    public abstract void centerMapWithCustomPadding(double latitude, double longitude, int leftPx, int topPx, int rightPx, int bottomPx);

    /**
     * Applies the "unit_id_key" argument: centers on that unit, or on all units for -1
     */
    public abstract void updateActiveUnit();

    public abstract boolean isCenterOnAllUnitsMode();

    public abstract void centerOnUnit(long unitId);

    public abstract void centerOnUnit(LatLng position, boolean animate);

    public abstract void setMenuButtonVisibility(boolean visible);

    /**
     * Removes markers, tracks and listeners of the map, e.g. on logout
     */
    public abstract void clearMapResources();

    public abstract void addTimelineEvent(PopupEventEntity entity, int eventHash, OnAttachEventListener listener);

    public abstract void removeTimelineEvent(boolean clearAll, int eventHash);

    public abstract void showTimelineEvent();

    public abstract void hideTimelineEvent();

    public abstract void changeTimelineVisibilityStatus(boolean visible);

    public abstract void centerOnEvent(PopupEventEntity event);

    /**
     * @param mapLayer layer value of R.array.google_maps_layers_entries, or -1 for the user's layer
     */
    public abstract void initMapLayer(int mapLayer);

    public abstract void changeUnitNamesVisibilityOnMap(boolean visible);

    public abstract void changeUnitIconsVisibilityOnMap(boolean visible);

    public abstract void groupUnitsOnMap(boolean grouped);

    public abstract void changeGeofencesVisibility(boolean visible);

    public abstract void drawEvent(Event event);

    public abstract void clearEventsOnMap();
}
