/*
 * Polls the remote session on a Timer for each unit's trip state and ignition value, and notifies
 * one registered handler on the main thread. A tick made while the maps are empty, or after the
 * chosen ignition sensors changed, first registers all session units through events/update_units
 * and checks on success. Other ticks call events/check_updates directly. Parsing happens in the
 * response callback, but every write to the three maps is posted to the main looper, and the
 * handler post is queued after those writes, so it sees the new values.
 */
package com.jalberix.wialon_client.services;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jalberix.wialon_client.model.UnitState;
import com.jalberix.wialon_client.utils.MemoryCache;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

public class EventsService {

    /**
     * The first schedule uses 15 s. Once update_units succeeds the interval becomes 10 s, but only
     * timers started afterwards use it, because scheduleAtFixedRate fixes its period when it is
     * called.
     */
    private static final int INIT_UNIT_STATES_INTERVAL_MILLIS = 15000;
    private static final int UPDATE_UNIT_STATES_INTERVAL_MILLIS = 10000;

    private int mUpdateInterval = INIT_UNIT_STATES_INTERVAL_MILLIS;
    private Timer mTimer;
    private Handler mUIHandler;
    private EventServiceHandler mEventServiceHandler;

    private Map<Long, UnitState> mUnitsStates = new HashMap<>();
    /**
     * Unit id to its last ignition state. A missing entry means no usable reading.
     */
    private Map<Long, Boolean> mUnitsIgnitions = new HashMap<>();
    /**
     * Unit id to the ignition sensor id last read for it. It is sent as the detect ignition value
     * in update_units, with 0 for units that have none.
     */
    private Map<Long, Long> mUnitsIgnitionSensorIds = new HashMap<>();
    /**
     * Hash of the sensor map's string form at the last registration. requestUnitsStates
     * re-registers units when the current hash differs.
     */
    private long mUnitsIgnitionSensorIdsHash;


    public EventsService() {
        mUnitsIgnitionSensorIdsHash = mUnitsIgnitionSensorIds.toString().hashCode();
        mUIHandler = new Handler(Looper.getMainLooper());
    }

    private void fireEventServiceHandler() {
        if (mUIHandler != null) {
            // Runs after any map writes that the same response queued earlier on this handler,
            // because the main looper handles posts in order.
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mEventServiceHandler != null) {
                        mEventServiceHandler.onUnitStatesChanged();
                    }
                }
            });
        }
    }

    public Map<Long, UnitState> getUnitsStates() {
        return mUnitsStates;
    }

    public Map<Long, Boolean> getUnitsIgnitions() {
        return mUnitsIgnitions;
    }

    /**
     * Cancels any earlier timer and replaces the handler, so only one poll loop and one listener
     * exist at a time. The delay is in milliseconds.
     */
    public void startUpdatingUnitsStates(EventServiceHandler eventServiceHandler, int initialDelay) {
        stopUpdatingUnitsStates();
        mEventServiceHandler = eventServiceHandler;
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                requestUnitsStates();
            }
        }, initialDelay, mUpdateInterval);
    }

    /**
     * Clears the handler too, so a notification that is already posted finds it null and does
     * nothing.
     */
    public void stopUpdatingUnitsStates() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mEventServiceHandler = null;
    }

    /**
     * Stops the updates only while they report to this handler, so a screen that pauses after
     * another has taken them over leaves them running.
     */
    public void stopUpdatingUnitsStates(EventServiceHandler eventServiceHandler) {
        if (mEventServiceHandler == eventServiceHandler) {
            stopUpdatingUnitsStates();
        }
    }

    private void requestUnitsStates() {
        try {
            // Example: a unit moving from sensor 5 to sensor 7 changes the map's string and hash,
            // which forces update_units with the new id before checking again.
            if (mUnitsStates.size() != 0 && mUnitsIgnitions.size() != 0 && mUnitsIgnitionSensorIds.toString().hashCode() == mUnitsIgnitionSensorIdsHash) {
                checkUpdates();
            } else {
                setUpdateUnits();
            }
        } catch (ConcurrentModificationException e){
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the session has no units, so a later tick tries again.
     */
    public void setUpdateUnits() {

        Collection units = Session.getInstance().getItems(Unit.class);

        if (units != null && units.size() > 0) {
            RemoteHttpClient httpClient = RemoteHttpClient.getInstance();
            JsonObject paramsJson = new JsonObject();

            JsonArray unitsArray = new JsonArray();
            paramsJson.addProperty("mode", "add");

            synchronized (units) {
                for (Unit unit : (Collection<Unit>) units) {
                    JsonObject unitJson = new JsonObject();
                    JsonObject detectJson = new JsonObject();

                    detectJson.addProperty("trips", 0);
                    // Each unit asks for trips with 0 and for ignition with its known sensor id,
                    // or 0 when none is known yet.
                    detectJson.addProperty("ignition", ((mUnitsIgnitionSensorIds.get(unit.getId()) != null) ? mUnitsIgnitionSensorIds.get(unit.getId()) : 0L));

                    unitJson.addProperty("id", unit.getId());
                    unitJson.add("detect", detectJson);

                    unitsArray.add(unitJson);
                }
            }

            paramsJson.add("units", unitsArray);
            // Recorded before the request, so the next tick compares against the ids just sent
            // even if this call fails.
            mUnitsIgnitionSensorIdsHash = mUnitsIgnitionSensorIds.toString().hashCode();

            httpClient.remoteCall("events/update_units", Session.getInstance().getGson().toJson(paramsJson), new ResponseHandler() {
                @Override
                public void onSuccess(String result) {
                    // Affects only timers started later, as noted at the interval constants.
                    mUpdateInterval = UPDATE_UNIT_STATES_INTERVAL_MILLIS;
                    checkUpdates();
                }
            });
        }
    }

    public void checkUpdates() {
        RemoteHttpClient httpClient = RemoteHttpClient.getInstance();
        final JsonObject paramsJson = new JsonObject();

        paramsJson.addProperty("measure", MemoryCache.userMeasure);
        paramsJson.addProperty("lang", Locale.getDefault().getLanguage());
        paramsJson.addProperty("detalization", "0x27");


        httpClient.remoteCall("events/check_updates", Session.getInstance().getGson().toJson(paramsJson), new ResponseHandler() {
            @Override
            public void onSuccess(String result) {
                // Expects an object keyed by unit id, each value an array of event objects that
                // holds either a trips or an ignition object. Other shapes are skipped.
                JsonElement responseJson = Session.getInstance().getJsonParser().parse(result);
                if (responseJson.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> entry : responseJson.getAsJsonObject().entrySet()) {
                        final Long unitId = Long.valueOf(entry.getKey());
                        if (entry.getValue().isJsonArray()) {
                            JsonArray unitStateArray = entry.getValue().getAsJsonArray();
                            for (int i = 0; i < unitStateArray.size(); i++){
                                if (unitStateArray.get(i).isJsonObject()){
                                    JsonObject unitStateChild = unitStateArray.get(i).getAsJsonObject();
                                    if (unitStateChild.has("trips") && unitStateChild.get("trips").isJsonObject()) {
                                        final UnitState unitState = getUnitState(unitStateChild.get("trips").getAsJsonObject());
                                        // A state with no start point, or with start time 0, is
                                        // ignored, and the unit keeps its previous state.
                                        if (unitState.from != null && unitState.from.t != 0) {
                                            mUIHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mUnitsStates.put(unitId, unitState);
                                                }
                                            });
                                        }
                                    }else if (unitStateChild.has("ignition") && unitStateChild.get("ignition").isJsonObject()){
                                        Boolean ignition = getUnitIgnition(unitId, unitStateChild.get("ignition").getAsJsonObject());
                                        if (ignition != null){
                                            final Boolean finalIgnition = ignition;
                                            mUIHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mUnitsIgnitions.put(unitId, finalIgnition);
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Fires even when nothing changed or the response was not an object.
                fireEventServiceHandler();
            }
        });
    }

    private UnitState getUnitState(JsonObject unitStateElementJson) {
        Type type = new TypeToken<UnitState>() { }.getType();
        return Session.getInstance().getGson().fromJson(unitStateElementJson, type);
    }

    /**
     * Picks the highest-numbered sensor that carries a value. For sensors 3 and 12, sensor 12 is
     * tried first, and if it has a value, 3 is never read. A null sensor entry queues removal of
     * the unit's stored ignition and sensor id, and the walk goes on. Entries of any other shape
     * are skipped.
     */
    private Boolean getUnitIgnition(final Long unitId, JsonObject sensorJson) {

        TreeSet<Long> sensorIds = new TreeSet<>();
        for (Map.Entry<String, JsonElement> entry : sensorJson.entrySet()) {
            sensorIds.add(Long.valueOf(entry.getKey()));
        }

        Iterator descendingSet = sensorIds.descendingSet().iterator();
        while (descendingSet.hasNext()){
            final Long id = (Long)descendingSet.next();
            JsonElement sensorElement = sensorJson.get(id.toString());
            if (sensorElement.isJsonObject() && sensorElement.getAsJsonObject().has("value")){
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mUnitsIgnitionSensorIds.put(unitId, id);
                    }
                });
                // A value exactly equal to -348201.3876 yields null, so no ignition is stored.
                // Otherwise the integer value decides: 0 is off and anything else is on.
                return sensorElement.getAsJsonObject().get("value").getAsDouble() == -348201.3876 ? null : sensorElement.getAsJsonObject().get("value").getAsInt() != 0;
            }else if (sensorElement.isJsonNull()){
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mUnitsIgnitions.remove(unitId);
                        mUnitsIgnitionSensorIds.remove(unitId);
                    }
                });
            }
        }

        // Reached when no sensor has a value. The unit's previous ignition entry stays unless a
        // null sensor cleared it.
        return null;

    }

    /**
     * Unlike stopUpdatingUnitsStates, this also discards queued main-thread map writes and
     * notifications and empties all maps. The next start therefore registers the units again.
     */
    public void destroy(){
        if (mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
        if (mUIHandler != null){
            mUIHandler.removeCallbacksAndMessages(null);
        }
        if (mUnitsStates != null){
            mUnitsStates.clear();
        }
        if (mUnitsIgnitions != null){
            mUnitsIgnitions.clear();
        }
        if (mUnitsIgnitionSensorIds != null){
            mUnitsIgnitionSensorIds.clear();
        }
        mEventServiceHandler = null;
    }
}
