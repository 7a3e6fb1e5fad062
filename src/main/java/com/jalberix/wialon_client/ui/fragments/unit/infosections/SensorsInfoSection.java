/*
 * Shows the unit's sensors with their latest values by asking the server for the last ignition,
 * sensors and lls events, then mapping each reply entry onto a child whose id is the sensor id.
 * update builds the request. The reply callback posts a step to handler that, on a full reply,
 * rebuilds the children from the unit's sensor definitions, then fills each child's summary and
 * sends DATA_UPDATED. The first call clears the group and asks for full data. Later calls run only
 * while group 256 is expanded, and they ask for a diff when the definitions are unchanged.
 * mUnitSensorsHash is static, so every instance reads and writes the same value.
 */
package com.jalberix.wialon_client.ui.fragments.unit.infosections;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter;
import com.jalberix.wialon_client.ui.fragments.unit.UnitInfoFragment;
import com.jalberix.wialon_client.utils.MemoryCache;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SensorsInfoSection extends InfoSection {

    /**
     * Set only after a reply has been applied to a found group 256; until then, every update
     * clears the group and requests full data.
     */
    private boolean mInit;
    /**
     * Hash of the definitions' toString from the last request, compared on the next request to
     * decide whether a diff is enough.
     */
    private static int mUnitSensorsHash;


    protected SensorsInfoSection(long id, String title, Enum... showOn) {
        super(id, title, showOn);
    }

    /**
     * Keeps only ids whose entry has a nonzero from.t; an entry missing that path, or with a
     * non-numeric key, throws, is printed and is left out.
     */
    private List<Long> getSensorsKeys(JsonObject eventsObj) {
        final List<Long> sensorKeys = new ArrayList<>();

        if (eventsObj != null) {
            for (Map.Entry<String, JsonElement> entry : eventsObj.entrySet()) {
                try {
                    if (entry.getValue().getAsJsonObject().get("from").getAsJsonObject().get("t").getAsLong() != 0) {
                        sensorKeys.add(Long.valueOf(entry.getKey()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return sensorKeys;
    }

    /**
     * Takes every key as an id regardless of its contents; null input gives an empty list.
     */
    private List<Long> getIgnitionsKeys(JsonObject eventsObj) {
        final List<Long> ignitionKeys = new ArrayList<>();

        if (eventsObj != null) {
            for (Map.Entry<String, JsonElement> entry : eventsObj.entrySet()) {
                ignitionKeys.add(Long.valueOf(entry.getKey()));
            }
        }

        return ignitionKeys;
    }

    /**
     * Same as getIgnitionsKeys: every key becomes an id, and null gives an empty list.
     */
    private List<Long> getLlsKeys(JsonObject eventsObj) {
        final List<Long> llsKeys = new ArrayList<>();

        if (eventsObj != null) {
            for (Map.Entry<String, JsonElement> entry : eventsObj.entrySet()) {
                llsKeys.add(Long.valueOf(entry.getKey()));
            }
        }

        return llsKeys;
    }

    @Override
    public void update(final Context context, final Unit unit, UnitData.Position newPosition, final List<UnitInfoAdapter.Group> groups, final Handler handler) {

        Collection<String> definitions = unit.getSensorPlugin().getProperties();

        if (definitions != null && definitions.size() > 0) {

            // Once initialized, the request is sent only while the group with id 256 is expanded;
            // if that group is collapsed or missing, the call returns without any request.
            if (mInit) {
                boolean dataInit = false;
                for (UnitInfoAdapter.Group dataGroup : groups) {
                    if (dataGroup.getId() != 256L) continue;
                    if (dataGroup.isExpanded()) {
                        dataInit = true;
                        break;
                    }
                }

                if (!dataInit) return;
            } else {
                // On the first run, the children are cleared so that no stale rows show before the
                // full reply rebuilds them.
                UnitInfoAdapter.Group group = getGroupById(groups, false);
                group.updateChildren(new ArrayList<UnitInfoAdapter.Child>());
                mUnitSensorsHash = definitions.toString().hashCode();
            }

            // request last value
            JsonObject jo = new JsonObject();
            jo.addProperty("itemId", unit.getId());
            jo.addProperty("eventType", "ignition,sensors,lls");
            jo.addProperty("ivalType", 0);
            jo.addProperty("ivalFrom", 0);
            jo.addProperty("ivalTo", 0);
            jo.addProperty("lang", Locale.getDefault().getLanguage());
            jo.addProperty("detalization", "0x27");
            jo.addProperty("measure", MemoryCache.userMeasure);
            // A diff is asked for only after initialization and when the definitions hash matches
            // the stored one; a changed sensor list forces a full reply so the children get
            // rebuilt.
            final boolean diffOnly = mInit && definitions.toString().hashCode() == mUnitSensorsHash;
            jo.addProperty("diffOnly", diffOnly ? 1 : 0);
            // Stored after the comparison above, so the next call compares against this request's
            // definitions.
            mUnitSensorsHash = definitions.toString().hashCode();

            RemoteHttpClient.getInstance().remoteCall("unit/get_events", jo.toString(), new ResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    if (!TextUtils.isEmpty(response)) {
                        JsonElement je = Session.getInstance().getJsonParser().parse(response);

                        // Empty or non-object replies are dropped, leaving mInit and the group as
                        // they were.
                        if (je == null || !je.isJsonObject()) return;

                        final JsonObject result = je.getAsJsonObject();

                        // At least one of the three parts must be an object; each is then read on
                        // its own, and a missing or non-object part stays null.
                        if ((result.has("ignition") && result.get("ignition").isJsonObject())
                                || (result.has("sensors") && result.get("sensors").isJsonObject())
                                || (result.has("lls") && result.get("lls").isJsonObject())){

                            JsonObject ignition = null;
                            JsonObject sensors = null;
                            JsonObject lls = null;

                            try {
                                ignition = result.get("ignition").getAsJsonObject();
                            } catch (Exception ignored) {;}

                            try {
                                sensors = result.get("sensors").getAsJsonObject();
                            } catch (Exception ignored) {;}

                            try {
                                lls = result.get("lls").getAsJsonObject();
                            } catch (Exception ignored) {;}

                            final JsonObject finalSensors = sensors;
                            final JsonObject finalIgnition = ignition;
                            final JsonObject finalLls = lls;

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // On a full reply, rebuilds the children first so that the values below have
                                    // children to land on. A diff reply updates the existing children.
                                    if (!diffOnly) {
                                        // A null part yields an empty key list, so only sensors
                                        // present in some returned part get a row.
                                        initSensorsGroup(unit, groups, getSensorsKeys(finalSensors), getIgnitionsKeys(finalIgnition), getLlsKeys(finalLls));
                                    }

                                    UnitInfoAdapter.Group sensorsGroup = null;
                                    for (UnitInfoAdapter.Group group : groups) {
                                        if (group.getId() == 256L) {
                                            sensorsGroup = group;
                                            break;
                                        }
                                    }

                                    if (sensorsGroup != null) {
                                        // Parts are applied in the order lls, ignition, sensors;
                                        // if ids repeat across parts, the later part's summary
                                        // wins.
                                        if (finalLls != null) {
                                            extractAndSetValueForSensors(context, sensorsGroup, finalLls);
                                        }
                                        if (finalIgnition != null) {
                                            extractAndSetValueForSensors(context, sensorsGroup, finalIgnition);
                                        }
                                        if (finalSensors != null) {
                                            extractAndSetValueForSensors(context, sensorsGroup, finalSensors);
                                        }

                                        handler.sendEmptyMessage(UnitInfoFragment.DATA_UPDATED);
                                        // Not set when group 256 is absent, so the next update
                                        // again takes the full-request path.
                                        mInit = true;
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Each reply entry whose key matches a child id gets a summary built from format.value,
     * prefixed by a non-empty format.custom_value. For example, value "12 km/h" with custom_value
     * "Moving" gives "Moving (12 km/h)". Entries without a matching child are ignored.
     */
    private void extractAndSetValueForSensors(Context context, UnitInfoAdapter.Group group, JsonObject object) {
        final String unknown = context.getString(R.string.unknown);

        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            UnitInfoAdapter.Child sensor = group.getChildById(Long.valueOf(entry.getKey()));

            if (sensor != null) {
                try {

                    String value = null;
                    if (entry.getValue().isJsonObject() && entry.getValue().getAsJsonObject().has("value")
                            && entry.getValue().getAsJsonObject().get("value").isJsonPrimitive()) {

                        // The raw value is used only for the unknown-value check and is never
                        // shown.
                        value = entry.getValue().getAsJsonObject().get("value").getAsString();
                    }

                    String result = null;
                    if (entry.getValue().isJsonObject() && entry.getValue().getAsJsonObject().has("format")) {

                        if (entry.getValue().getAsJsonObject().get("format").isJsonObject()
                                && entry.getValue().getAsJsonObject().get("format").getAsJsonObject().has("value")
                                && entry.getValue().getAsJsonObject().get("format").getAsJsonObject().get("value").isJsonPrimitive()) {
                            result = entry.getValue().getAsJsonObject().get("format").getAsJsonObject().get("value").getAsString();

                            if (entry.getValue().getAsJsonObject().get("format").getAsJsonObject().has("custom_value")
                                    && entry.getValue().getAsJsonObject().get("format").getAsJsonObject().get("custom_value").isJsonPrimitive()
                                    && !entry.getValue().getAsJsonObject().get("format").getAsJsonObject().get("custom_value").getAsString().isEmpty()) {
                                result =  entry.getValue().getAsJsonObject().get("format").getAsJsonObject().get("custom_value").getAsString() + " (" + result + ")";
                            }
                        }
                    }

                    // A missing or non-numeric value keeps the formatted result.
                    if (result == null || isUnknownValue(value)) { // It means "N/A", Unknown value
                        result = unknown;
                    }

                    sensor.setSummary(result);
                } catch (Exception e) {
                    try {
                        // If building the summary fails, the entry's raw JSON text is shown
                        // instead.
                        sensor.setSummary(entry.getValue().toString());
                    } catch (Exception e1) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * True only when value parses as a double equal to this exact constant; null or unparsable
     * text gives false.
     */
    private static boolean isUnknownValue(String value) {
        try {
            return value != null && Double.valueOf(value).doubleValue() == -348201.3876;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Builds one child per definition that parses as a JSON object with n, id, t and c, where c is
     * a string holding JSON custom data. A definition is skipped when its id is missing from all
     * three key lists. One with no m field throws, is printed and is skipped.
     */
    private void initSensorsGroup(Unit unit, List<UnitInfoAdapter.Group> groups, final List<Long> sensorKeys, final List<Long> ignitionKeys, final List<Long> llsKeys) {
        Collection<String> definitions = unit.getSensorPlugin().getProperties();
        if (definitions != null && definitions.size() > 0) {
            List<UnitInfoAdapter.Child> sensors = new ArrayList<>();
            JsonParser parser = Session.getInstance().getJsonParser();
            JsonElement tmpJE;
            JsonObject tmpJO;
            JsonObject customData;
            for (String def: definitions) {
                try {
                    tmpJE = parser.parse(def);
                    if (tmpJE != null && tmpJE.isJsonObject()) {

                        tmpJO = tmpJE.getAsJsonObject();
                        if (tmpJO.has("n") && tmpJO.has("id") && tmpJO.has("t") && tmpJO.has("c")) {
                            if (!tmpJO.get("c").isJsonPrimitive()) continue;

                            boolean appearInPopup = true;
                            customData = null;

                            try {
                                // If c does not parse, customData stays null; if it parses but
                                // lacks appear_in_popup, customData is kept. Either way,
                                // appearInPopup stays true.
                                customData = Session.getInstance().getJsonParser().parse(tmpJO.get("c").getAsString()).getAsJsonObject();
                                appearInPopup = customData.get("appear_in_popup").getAsBoolean();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            long id = tmpJE.getAsJsonObject().get("id").getAsLong();

                            if (!appearInPopup || !(sensorKeys.contains(id) || ignitionKeys.contains(id) || llsKeys.contains(id))) {
                                continue;
                            }

                            UnitInfoAdapter.Child sensor = new UnitInfoAdapter.Child(id, tmpJE.getAsJsonObject().get("n").getAsString(), "");
                            sensor.setType(tmpJO.get("t").getAsString());
                            sensor.setMetric(tmpJO.get("m").getAsString());
                            // pos and ci are optional; pos sets the sort order below.
                            if (customData != null && customData.has("pos") && customData.get("pos").isJsonPrimitive()) {
                                sensor.setPos(customData.get("pos").getAsInt());
                            }
                            if (customData != null && customData.has("ci") && customData.get("ci").isJsonObject()) {
                                sensor.setCustomData(customData.get("ci").getAsJsonObject());
                            }
                            sensors.add(sensor);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The children are replaced only when at least one sensor qualifies; otherwise the
            // group keeps its current rows.
            if (sensors.size() > 0) {
                UnitInfoAdapter.Group group = getGroupById(groups, false);
                // Ascending by pos, computed by subtracting the two positions.
                Collections.sort(sensors, new Comparator<UnitInfoAdapter.Child>() {
                    @Override
                    public int compare(UnitInfoAdapter.Child lhs, UnitInfoAdapter.Child rhs) {
                        return lhs.getPos() - rhs.getPos();
                    }
                });
                group.updateChildren(sensors);
            }
        }
    }
}
