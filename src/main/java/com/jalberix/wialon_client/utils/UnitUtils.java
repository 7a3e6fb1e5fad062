/*
 * Static helpers for a Wialon client screen, built on the shared Session singleton and Gson. One
 * group turns unit data into display values: SDK version checks, translated sensor measures, speed
 * text, mile and kilometre conversion, and notification names. Another group parses JSON kept on
 * the unit or user into typed lists: unit commands and driver or trailer contacts.
 * createGeofencesLayer gathers "resource_zone" id pairs from user custom properties, groups zone
 * ids by resource id in a map, and asks the session renderer to build one zones layer from them.
 */
package com.jalberix.wialon_client.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Spanned;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.model.Command;
import com.jalberix.wialon_client.ui.fragments.unit.UnitInfoFragment;
import com.jalberix.wialon_client.ui.views.utils.ColoredURLSpan;
import com.wialon.core.Session;
import com.wialon.extra.ZonesSpec;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.remote.handlers.LayerResponseHandler;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.render.Layer;
import com.wialon.render.Renderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UnitUtils {

    /**
     * Returns true when the version counts as old, meaning 1.50 or below; null is never old. The
     * major part is compared with 1 first, and only an equal major falls through to the minor
     * check. For example, "1.49" and "1.50" give true, while "1.51" and "2.0" give false.
     */
    public static boolean isWsdkVersionOld(String version) {
        if (version == null) {
            return false;
        }
        final String[] MIN_VERSION = "1.50".split("\\.");
        String[] parts = version.split("\\.");
        // If splitting yields no parts at all, the version is treated as old.
        if (parts.length == 0) {
            return true;
        } else if (Integer.parseInt(parts[0]) > Integer.parseInt(MIN_VERSION[0])) {
            return false;
        } else if (Integer.parseInt(parts[0]) < Integer.parseInt(MIN_VERSION[0])) {
            return true;
        } else return Integer.parseInt(MIN_VERSION[1]) >= Integer.parseInt(parts[1]);
    }

    /**
     * Looks up measure in the sensor_constants array and returns the string at the same index of
     * sensor_values, so the two arrays must stay in parallel order. An unknown measure, or an
     * index past the end of values, returns measure unchanged.
     */
    public static String getTranslatedSensorMeasure(String measure, Context context) {
        String translatedValue = null;
        String[] constants = context.getResources().getStringArray(R.array.sensor_constants);
        TypedArray values = context.getResources().obtainTypedArray(R.array.sensor_values);
        for (int i = 0; i < constants.length; i++) {
            if (constants[i].equals(measure)) {
                if (i < values.length()) {
                    translatedValue = context.getResources().getString(values.getResourceId(i, 0));
                }
                break;
            }
        }
        // The TypedArray is recycled on every path, including when no match was found.
        values.recycle();
        if (translatedValue == null) {
            translatedValue = measure;
        }
        return translatedValue;
    }

    /**
     * Returns an empty list unless the unit is non-null, the user holds the executeCommands access
     * flag, and the unit has commands. Each command must have the keys n, t, c, a and p, and may
     * arrive as a JSON string or as an already parsed Map. A command is kept only if the user
     * access includes every bit of its own "a" mask. Command names starting with "__app__" are
     * dropped. The result is sorted by name, ignoring case.
     */
    public static List<Command> getAvailableCommands(com.wialon.item.Unit selectedUnit) {
        List<Command> commands = new ArrayList<>();
        if (selectedUnit != null && (selectedUnit.getUserAccess() & Unit.accessFlag.executeCommands.getValue()) == Unit.accessFlag.executeCommands.getValue()
                && selectedUnit.getCommands() != null && selectedUnit.getCommands().size() > 0) {
            for (int i = 0; i < selectedUnit.getCommands().size(); i++) {
                Command command1 = null;
                String name = "";
                boolean validCommand = false;
                if (selectedUnit.getCommands().get(i) instanceof String) {
                    String json = selectedUnit.getCommands().get(i).toString();
                    JsonElement commandJsonEl = Session.getInstance().getJsonParser().parse(json);
                    // String commands missing any of the five keys are skipped silently, because
                    // command1 stays null.
                    if (commandJsonEl != null && commandJsonEl.isJsonObject() && commandJsonEl.getAsJsonObject().has("n")
                            && commandJsonEl.getAsJsonObject().has("t")
                            && commandJsonEl.getAsJsonObject().has("c")
                            && commandJsonEl.getAsJsonObject().has("a")
                            && commandJsonEl.getAsJsonObject().has("p")) {
                        JsonObject commandJson = commandJsonEl.getAsJsonObject();
                        name = commandJson.get("n").getAsString();
                        long acc = commandJson.get("a").getAsLong();
                        validCommand = (selectedUnit.getUserAccess() & acc) == acc;
                        // The Command constructor takes its values in the order n, c, t, a, p,
                        // which differs from the order of the key checks above.
                        command1 = new Command(commandJson.get("n").getAsString(),
                                commandJson.get("c").getAsString(), commandJson.get("t").getAsString(),
                                commandJson.get("a").getAsLong(), commandJson.get("p").getAsString());
                    }
                } else if (selectedUnit.getCommands().get(i) instanceof Map) {
                    Map command = (Map) selectedUnit.getCommands().get(i);
                    name = command.get("n").toString();
                    // A Map value for "a" may be a floating-point number, so it goes through
                    // Double first. For example, "4.0" becomes 4.
                    long acc = Double.valueOf(command.get("a").toString()).longValue();
                    validCommand = (selectedUnit.getUserAccess() & acc) == acc;
                    command1 = new Command(command.get("n").toString(),
                            command.get("c").toString(), command.get("t").toString(),
                            acc, command.get("p").toString());
                }
                if (command1 != null) {
                    if (!name.startsWith("__app__") && validCommand) { // ignore mobile app commands!
                        commands.add(command1);
                    }
                }
            }
        }
        if (commands.size() > 0) {
            Collections.sort(commands, new Comparator<Command>() {
                public int compare(Command o1, Command o2) {
                    return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
                }
            });
        }
        return commands;
    }

    /**
     * Does nothing when there is no current user or no renderer, or when zlst is not a JSON array
     * or znsvlist is not a JSON object. handler is only notified on success, with an empty string,
     * and may be null.
     */
    public static void createGeofencesLayer(final ResponseHandler handler) {
        if (Session.getInstance().getCurrUser() == null || Session.getInstance().getRenderer() == null) {
            return;
        }
        JsonElement zlstEl = Session.getInstance().getJsonParser().parse(
                Session.getInstance().getCurrUser().getCustomProperty("zlst", "[]"));
        JsonElement znsvlistEl = Session.getInstance().getJsonParser().parse(
                Session.getInstance().getCurrUser().getCustomProperty("znsvlist", "{}"));
        if (!zlstEl.isJsonArray() || !znsvlistEl.isJsonObject()) {
            return;
        }
        Map<Long, List<Long>> groups = new HashMap<>();
        parseZnsvlist(groups, znsvlistEl.getAsJsonObject());
        // The older zlst list is read only when znsvlist is an empty object. Any entry in
        // znsvlist, even one that adds no zones, makes zlst be ignored.
        if (groups.isEmpty() && znsvlistEl.getAsJsonObject().entrySet().size() == 0) {
            parseZlst(groups, zlstEl.getAsJsonArray());
        }
        List<ZonesSpec> zonesSpecs = new ArrayList<>();
        Iterator it = groups.entrySet().iterator();
        while (it.hasNext()) {
            // Each map entry becomes one ZonesSpec: the map key is the resource id, and its list
            // of zone ids is copied into a long array.
            Map.Entry pair = (Map.Entry) it.next();
            long id = (long) pair.getKey();
            long[] cids = new long[((List<Long>) pair.getValue()).size()];
            for (int i = 0; i < cids.length; i++) {
                cids[i] = ((List<Long>) pair.getValue()).get(i);
            }
            ZonesSpec spec = new ZonesSpec.Builder()
                    .resourceId(id)
                    .zoneId(cids)
                    .build();
            zonesSpecs.add(spec);
        }
        // The render flags combine the znsn label flag, which defaults to renderLabels, with 2
        // whenever the zlg property is anything other than "0".
        int znsn = Integer.valueOf(Session.getInstance().getCurrUser().getCustomProperty("znsn",
                String.valueOf(Renderer.zonesFlag.renderLabels.getValue())));
        int zfl = Session.getInstance().getCurrUser().getCustomProperty("zlg", "0").equals("0") ? 0 : 2;
        int flags = zfl | znsn;
        Session.getInstance().getRenderer().createZonesLayer("layerName", zonesSpecs.toArray(new ZonesSpec[zonesSpecs.size()]), flags, new LayerResponseHandler() {
            @Override
            public void onSuccessLayer(Layer layer) {
                super.onSuccessLayer(layer);
                if (handler != null) {
                    handler.onSuccess("");
                }
            }
        });
    }

    /**
     * Only primitive entries that contain an underscore are parsed, so other array elements are
     * skipped.
     */
    private static void parseZlst(Map<Long, List<Long>> groups, JsonArray geosArr) {
        for (int i = 0; i < geosArr.size(); i++) {
            if (geosArr.get(i).isJsonPrimitive() && geosArr.get(i).getAsString().contains("_")) {
                parseGeofenceValue(geosArr.get(i).getAsString(), groups);
            }
        }
    }

    /**
     * Only the keys of the "e" object are used; the values stored under those keys are ignored.
     */
    private static void parseZnsvlist(Map<Long, List<Long>> groups, JsonObject jsonObject) {
        final String key = "e";
        if (jsonObject.has(key)) {
            JsonObject geos = jsonObject.getAsJsonObject(key);
            for (Map.Entry entry : geos.entrySet()) {
                String value = entry.getKey().toString();
                parseGeofenceValue(value, groups);
            }
        }
    }

    /**
     * Splits a "resourceId_zoneId" string and appends the zone id to that resource's list,
     * creating the list the first time. For example, "12_7" and then "12_9" give the map 12 → [7,
     * 9]. The same pair seen twice is added twice.
     */
    private static void parseGeofenceValue(String value, Map<Long, List<Long>> groups) {
        String[] id = value.split("_");
        final Long resourceId = Long.valueOf(id[0]);
        final Long zoneId = Long.valueOf(id[1]);
        if (groups.containsKey(resourceId)) {
            groups.get(resourceId).add(zoneId);
        } else {
            List<Long> zonesList = new ArrayList<Long>() {
                {
                    add(zoneId);
                }
            };
            groups.put(resourceId, zonesList);
        }
    }

    /**
     * Units that are neither si nor lat get miles per hour, rounded. For example, speed 100 gives
     * "62 mph" plus the localized unit. Otherwise the speed is shown unchanged in km/h.
     */
    public static String getFormattedSpeed(int speed, Resources resources) {
        StringBuilder text = new StringBuilder();
        if (getUserMeasure() != Item.measureUnitsType.si.getValue()
                && getUserMeasure() != Item.measureUnitsType.lat.getValue()) {
            text.append(Math.round(0.62137 * speed));
            text.append(" ");
            text.append(resources.getString(R.string.mph));
        } else {
            text.append(speed);
            text.append(" ");
            text.append(resources.getString(R.string.km_h));
        }
        return text.toString();

    }

    /**
     * Returns the measure type cached in MemoryCache. This is what getFormattedSpeed compares
     * against Item.measureUnitsType values.
     */
    public static int getUserMeasure() {
        return MemoryCache.userMeasure;
    }

    /**
     * Returns the "nf" field of the params JSON, or an empty string when params is not an object
     * or has no "nf" field.
     */
    public static String getNotificationNameFromParams(String params) {
        String name = "";
        JsonElement json = new JsonParser().parse(params);
        if (json.isJsonObject() && json.getAsJsonObject().has("nf")) {
            name = json.getAsJsonObject().get("nf").getAsString();
        }
        return name;
    }

    /**
     * The cast truncates toward zero, so 10 km gives 6 miles (6.21…).
     */
    public static long convertKmToMiles(long kms) {
        return (long) (kms / 1.609344);
    }

    /**
     * Truncates as well, so 10 miles gives 16 km (16.09…).
     */
    public static long convertMilesToKm(long miles) {
        return (long) (miles * 1.609344);
    }

    /**
     * An empty string gives an empty list. Otherwise the top level must be a JSON object, and
     * every array-valued entry, whatever its key, adds its objects in order. Non-array entries are
     * skipped. An object with neither "nm" nor "ph" is dropped, while one with only a name or only
     * a phone is kept with the other field set to "".
     */
    public static List<UnitInfoFragment.DriverTrailerEntity> parseDriverTrailerInfo(String json) {
        List<UnitInfoFragment.DriverTrailerEntity> entityList = new ArrayList<>();
        if (!json.isEmpty()) {
            JsonObject jsonObject = Session.getInstance().getJsonParser().parse(json).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                if (entry.getValue().isJsonArray()) {
                    JsonArray array = entry.getValue().getAsJsonArray();
                    for (JsonElement el : array) {
                        JsonObject entity = el.getAsJsonObject();
                        String name = "";
                        String phone = "";
                        if (entity.has("nm")) {
                            name = entity.get("nm").getAsString();
                        }
                        if (entity.has("ph")) {
                            phone = entity.get("ph").getAsString();
                        }
                        if (phone.isEmpty() && name.isEmpty()) {
                            continue;
                        }
                        entityList.add(new UnitInfoFragment.DriverTrailerEntity(name, phone));
                    }
                }
            }
        }
        return entityList;
    }

    /**
     * Returns the color of the first ColoredURLSpan in the view's text. It returns 0 for a null
     * view, text that is not Spanned, or text with no such span.
     */
    public static int getTextColor(TextView view){
        if (view != null) {
            try {
                Spanned s = (Spanned) view.getText();
                ColoredURLSpan[] span = s.getSpans(0, s.length(), ColoredURLSpan.class);
                return span.length > 0 ? span[0].getTextColor() : 0;
            } catch (ClassCastException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }
}
