// Stand-in for the GPS tracking server the app talks to (the real one commands trackers and is not
// rebuilt): a NanoHTTPD server on 127.0.0.1 that answers the server SDK stand-in's calls
// (POST /ajax with svc, params, sid) and the app's own events/resource/unit svc names from
// data.json and the request. Units drive along their routes as the clock runs; their messages go
// back historyDays days. Unit icons are served as small PNGs under /icons/.
package trackingserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import fi.iki.elonen.NanoHTTPD;

public class TrackingServer {
    /** Access bit that allows commands; the same value as the SDK's Unit.accessFlag.executeCommands. */
    private static final long EXEC = 1L << 24;
    /** Data flags, the same bits as the SDK's Item/Unit/User.dataFlag values. */
    private static final long F_BASE = 1, F_PROPS = 1 << 1, F_IMAGE = 1 << 2, F_CFIELDS = 1 << 3,
            F_AFIELDS = 1 << 4, F_RESTRICTED = 1 << 8, F_COMMANDS = 1 << 9, F_POSITION = 1 << 10,
            F_SENSORS = 1 << 11, F_COUNTERS = 1 << 12, F_PARAMS = 1 << 13, F_APPS = 1 << 20;
    private static final double NA = -348201.3876;
    private static final int DAY = 86400;

    private final NanoHTTPD mHttp;
    private final JsonObject mData;
    private final Map<Long, JsonObject> mItems = new LinkedHashMap<>();
    private final Map<Long, Route> mRoutes = new HashMap<>();
    private final Map<String, Long> mTokens = new HashMap<>();
    private final Map<String, Long> mAuthHashes = new HashMap<>();
    /**
     * Sessions here last until core/logout or invalidateSessions, while the real server also ends
     * a session that stays idle for some minutes.
     */
    private final Map<String, Sess> mSessions = new HashMap<>();
    private final List<String> mCalls = new ArrayList<>();
    private final Map<String, String> mLastParams = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private final long mHistoryStart;
    private long mFixedTime;

    /** Per-sid state: the user, subscribed item flags with the item JSON last sent, event units. */
    private static final class Sess {
        final long userId;
        final Map<Long, Long> flags = new LinkedHashMap<>();
        final Map<Long, JsonObject> sent = new HashMap<>();
        final Map<Long, Long> eventUnits = new LinkedHashMap<>();

        Sess(long userId) {
            this.userId = userId;
        }
    }

    public TrackingServer(int port) {
        try (Reader r = new InputStreamReader(TrackingServer.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8)) {
            mData = JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mHistoryStart = now() - mData.get("historyDays").getAsLong() * DAY;
        String[][] kinds = {{"users", "user"}, {"units", "avl_unit"}, {"resources", "avl_resource"}};
        for (String[] kind : kinds) {
            for (JsonElement e : mData.getAsJsonArray(kind[0])) {
                JsonObject item = e.getAsJsonObject();
                item.addProperty("type", kind[1]);
                mItems.put(item.get("id").getAsLong(), item);
                if (item.has("token")) {
                    mTokens.put(item.get("token").getAsString(), item.get("id").getAsLong());
                }
                if (item.has("route")) {
                    mRoutes.put(item.get("id").getAsLong(), new Route(item.getAsJsonArray("route"),
                            item.has("speed") ? item.get("speed").getAsDouble() : 0, item.get("step").getAsInt()));
                }
            }
        }
        for (Map.Entry<String, JsonElement> e : mData.getAsJsonObject("authHashes").entrySet()) {
            mAuthHashes.put(e.getKey(), e.getValue().getAsLong());
        }
        mHttp = new NanoHTTPD("127.0.0.1", port) {
            @Override
            public Response serve(IHTTPSession session) {
                return TrackingServer.this.serve(session);
            }
        };
    }

    public void start() {
        try {
            mHttp.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        mHttp.stop();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mHttp.getListeningPort();
    }

    /** Forgets every session: the next call with an old sid is answered with error 1. */
    public synchronized void invalidateSessions() {
        mSessions.clear();
    }

    /** Stops the server clock at unixSeconds (0 lets it run with the system clock again). */
    public synchronized void setTime(long unixSeconds) {
        mFixedTime = unixSeconds;
    }

    /** The svc names received so far, batch members included, oldest first. */
    public synchronized List<String> calls() {
        return new ArrayList<>(mCalls);
    }

    /** The params JSON of the last call of svc, or null. */
    public synchronized String lastParams(String svc) {
        return mLastParams.get(svc);
    }

    public static void main(String[] args) throws InterruptedException {
        TrackingServer server = new TrackingServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println("Tracking server stand-in at " + server.getBaseUrl());
        for (Map.Entry<String, Long> e : server.mTokens.entrySet()) {
            System.out.println("  user " + server.mItems.get(e.getValue()).get("name").getAsString() + ", token " + e.getKey());
        }
        Thread.sleep(Long.MAX_VALUE);
    }

    private long now() {
        return mFixedTime != 0 ? mFixedTime : System.currentTimeMillis() / 1000;
    }

    private NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession s) {
        try {
            if (s.getUri().startsWith("/icons/") && s.getUri().endsWith(".png")) {
                return icon(s.getUri().substring(7, s.getUri().length() - 4), s.getParms().get("s"));
            }
            if (!s.getUri().equals("/ajax") || s.getMethod() != NanoHTTPD.Method.POST) {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "not found");
            }
            Map<String, String> files = new HashMap<>();
            s.parseBody(files);
            Map<String, String> parms = s.getParms();
            String params = parms.get("params");
            long upload = files.containsKey("file") ? new File(files.get("file")).length() : -1;
            JsonElement result;
            synchronized (this) {
                result = dispatch(parms.get("svc"), params != null ? JsonParser.parseString(params).getAsJsonObject()
                        : new JsonObject(), parms.get("sid"), "http://" + s.getHeaders().get("host"), upload);
            }
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", result.toString());
        } catch (Exception e) {
            // Bad or missing params throw here and come back as a plain-text HTTP 500, while the
            // real server answers such input with a JSON error object.
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", e.toString());
        }
    }

    private JsonElement dispatch(String svc, JsonObject p, String sid, String base, long upload) {
        mCalls.add(svc);
        mLastParams.put(svc, p.toString());
        switch (svc) {
            case "token/login":
                return login(mTokens.get(str(p, "token")), base);
            case "core/use_auth_hash":
                return login(mAuthHashes.remove(str(p, "authHash")), base);
            case "token/update":
                if ("delete".equals(str(p, "callMode"))) {
                    return mTokens.remove(str(p, "h")) != null ? new JsonObject() : error(4);
                }
                break;
            default:
                break;
        }
        Sess s = sid != null ? mSessions.get(sid) : null;
        if (s == null) {
            return error(1);
        }
        JsonObject u = mItems.get(s.userId);
        long id = p.has("itemId") ? p.get("itemId").getAsLong() : p.has("unitId") ? p.get("unitId").getAsLong() : 0;
        JsonObject item = visible(u, id);
        switch (svc) {
            case "core/batch":
                JsonArray results = new JsonArray();
                for (JsonElement c : p.getAsJsonArray("calls")) {
                    JsonObject call = c.getAsJsonObject();
                    results.add(dispatch(str(call, "svc"), call.getAsJsonObject("params"), sid, base, -1));
                }
                return results;
            case "core/logout":
                mSessions.remove(sid);
                return new JsonObject();
            case "core/poll":
                return poll(s, u, base);
            case "core/update_data_flags":
                return updateDataFlags(s, u, p.getAsJsonArray("spec"), base);
            case "core/search_items":
                return searchItems(u, p, base);
            case "core/search_item":
                item = visible(u, p.get("id").getAsLong());
                return item == null ? error(4) : obj("item", itemJson(u, item, p.get("flags").getAsLong(), base));
            case "core/create_auth_hash":
                String hash = newId();
                mAuthHashes.put(hash, s.userId);
                return obj("authHash", hash);
            case "token/update":
                for (JsonElement e : p.getAsJsonArray("items")) {
                    if (visible(u, e.getAsLong()) == null) {
                        return error(7);
                    }
                }
                return obj("h", newId(), "app", str(p, "app"), "dur", p.get("dur"), "items", p.get("items"));
            case "core/get_hw_types":
                JsonArray types = new JsonArray();
                for (JsonElement t : mData.getAsJsonArray("hwTypes")) {
                    if (!"id".equals(str(p, "filterType")) || p.getAsJsonArray("filterValue").contains(t.getAsJsonObject().get("id"))) {
                        types.add(t);
                    }
                }
                return types;
            case "user/get_locale":
                return u.has("locale") ? u.get("locale") : new JsonObject();
            case "gis/get_locations":
                return locations(p.getAsJsonArray("coords"));
            case "render/create_zones_layer":
                for (JsonElement z : p.getAsJsonArray("zones")) {
                    if (visible(u, z.getAsJsonObject().get("resourceId").getAsLong()) == null) {
                        return error(4);
                    }
                }
                return obj("name", str(p, "layerName"));
            case "resource/get_zones_by_point":
                return zonesByPoint(u, p.getAsJsonObject("spec"));
            case "events/update_units":
                for (JsonElement e : p.getAsJsonArray("units")) {
                    JsonObject unit = e.getAsJsonObject();
                    if (visible(u, unit.get("id").getAsLong()) != null) {
                        s.eventUnits.put(unit.get("id").getAsLong(), unit.getAsJsonObject("detect").get("ignition").getAsLong());
                    }
                }
                return new JsonObject();
            case "events/check_updates":
                return checkUpdates(s, u, p.has("measure") ? p.get("measure").getAsInt() : 0);
            default:
                break;
        }
        // The rest act on one item (itemId or unitId) that the user must see.
        if (item == null) {
            return error(4);
        }
        Route r = mRoutes.get(id);
        switch (svc) {
            case "item/update_custom_property":
                item.getAsJsonObject("customProps").addProperty(str(p, "name"), str(p, "value"));
                return obj("n", str(p, "name"), "v", str(p, "value"));
            case "item/update_plugin":
                return updatePlugin(item, str(p, "plugin"), str(p, "callMode"), p.get("entry"));
            case "core/get_hw_cmds":
                JsonElement cmds = mData.getAsJsonObject("hwCommands").get(str(item, "deviceTypeId"));
                if (cmds == null) {
                    return error(4);
                }
                JsonObject templates = cmds.deepCopy().getAsJsonObject();
                for (Map.Entry<String, JsonElement> t : templates.entrySet()) {
                    t.getValue().getAsJsonObject().addProperty("icon", base + str(t.getValue().getAsJsonObject(), "icon"));
                }
                return templates;
            case "unit/exec_cmd":
                for (JsonElement c : item.getAsJsonArray("commands")) {
                    if (str(c.getAsJsonObject(), "n").equals(str(p, "commandName"))) {
                        long need = c.getAsJsonObject().get("a").getAsLong() | EXEC;
                        // Only the access check runs here and no command reaches a tracker, while
                        // the real server passes the command on to the unit's device.
                        return (access(u, id) & need) == need ? new JsonObject() : error(7);
                    }
                }
                return error(4);
            case "file/put":
                // Only the upload's size is checked and echoed here and nothing is stored, while
                // the real server keeps the file in the item's storage.
                return upload < 0 ? error(4) : obj("path", str(p, "path"), "size", upload);
            case "resource/get_unit_drivers":
            case "resource/get_unit_trailers":
                return bound(u, id, svc.endsWith("drivers") ? "drivers" : "trailers");
            case "messages/get_packed":
                return obj("messages", r == null ? "" : track(r, range(r, p.get("timeFrom").getAsLong(), p.get("timeTo").getAsLong())));
            case "resource/get_zone_data":
                JsonArray zones = new JsonArray();
                for (JsonElement z : item.getAsJsonArray("zones")) {
                    JsonObject zone = z.getAsJsonObject();
                    if (!p.has("col") || p.getAsJsonArray("col").contains(zone.get("id"))) {
                        zones.add(obj("id", zone.get("id"), "rid", id, "n", zone.get("n"), "ar", area(zone), "c", zone.get("c")));
                    }
                }
                return zones;
            case "events/load":
                return eventsLoad(item, r, p);
            case "unit/get_events":
                return unitEvents(item, r, str(p, "eventType"));
            // A svc name this stub does not know gives error 4, either here or at the item check
            // above, while the real server answers an unknown service name with error 2.
            default:
                return error(4);
        }
    }

    private JsonElement login(Long userId, String base) {
        if (userId == null) {
            return error(8);
        }
        String sid = newId();
        mSessions.put(sid, new Sess(userId));
        JsonObject u = mItems.get(userId);
        return obj("sid", sid, "tm", now(), "version", "1.51", "gisUrl", base, "tz", u.get("tz"),
                "features", obj("messages", 1), "user", itemJson(u, u, -1L, base));
    }

    private String newId() {
        return String.format("%032x", new BigInteger(128, mRandom));
    }

    // ---------------------------------------------------------------- items and subscriptions

    private long access(JsonObject u, long id) {
        JsonObject acl = u.getAsJsonObject("access");
        return id == u.get("id").getAsLong() ? -1L : acl.has(String.valueOf(id)) ? acl.get(String.valueOf(id)).getAsLong() : 0;
    }

    private JsonObject visible(JsonObject u, long id) {
        return access(u, id) != 0 ? mItems.get(id) : null;
    }

    /** The item as the user sees it, with the parts the data flags ask for. */
    private JsonObject itemJson(JsonObject u, JsonObject it, long flags, String base) {
        long id = it.get("id").getAsLong();
        String type = str(it, "type");
        JsonObject o = obj("id", id, "type", type);
        if ((flags & F_BASE) != 0) {
            o.add("name", it.get("name"));
            o.addProperty("measureUnits", it.has("measureUnits") ? it.get("measureUnits").getAsInt() : 0);
        }
        if ((flags & F_PROPS) != 0 && it.has("customProps")) {
            o.add("customProps", it.get("customProps").deepCopy());
        }
        if (type.equals("user") && (flags & F_APPS) != 0) {
            o.add("mobileApps", it.get("mobileApps").deepCopy());
        }
        if (!type.equals("avl_unit")) {
            return o;
        }
        Route r = mRoutes.get(id);
        long k = r != null ? Math.floorDiv(now(), r.step) : 0;
        if ((flags & F_BASE) != 0) {
            o.addProperty("userAccess", access(u, id));
        }
        if ((flags & F_IMAGE) != 0) {
            o.addProperty("iconUrl", base + "/icons/" + id + ".png");
        }
        if ((flags & F_CFIELDS) != 0) {
            o.add("customFields", it.get("customFields").deepCopy());
        }
        if ((flags & F_AFIELDS) != 0) {
            o.add("adminFields", it.get("adminFields").deepCopy());
        }
        if ((flags & F_RESTRICTED) != 0) {
            for (String key : new String[]{"deviceTypeId", "uniqueId", "phone", "phone2"}) {
                o.add(key, it.get(key));
            }
        }
        if ((flags & F_COMMANDS) != 0) {
            o.add("commands", it.get("commands").deepCopy());
        }
        if ((flags & F_POSITION) != 0) {
            o.add("position", r == null ? JsonNull.INSTANCE
                    : obj("t", k * r.step, "lat", r.lat[r.at(k)], "lon", r.lon[r.at(k)], "alt", it.get("alt"),
                    "speed", r.speed(k), "course", r.course(k), "sats", it.get("sats")));
        }
        if ((flags & F_SENSORS) != 0) {
            o.add("sensors", it.get("sensors").deepCopy());
        }
        if ((flags & F_COUNTERS) != 0) {
            o.addProperty("mileage", Math.round(value(it, r, "odom", k)));
            o.addProperty("engineHours", it.get("engineHours0").getAsLong()
                    + (r == null ? 0 : (r.moving(k) - r.moving(kMin(r))) * r.step / 3600));
        }
        if ((flags & F_PARAMS) != 0) {
            JsonObject params = new JsonObject();
            for (Map.Entry<String, JsonElement> e : it.getAsJsonObject("params").entrySet()) {
                params.add(e.getKey(), obj("v", e.getValue()));
            }
            if (r != null) {
                params.add("in", obj("v", (int) value(it, r, "in1", k)));
                params.add("out", obj("v", 0));
                if (it.has("fuel")) {
                    params.add("fuel", obj("v", round1(value(it, r, "fuel", k))));
                }
            }
            o.add("messageParams", params);
        }
        return o;
    }

    /** Mode 1 adds flags, mode 2 removes them; answers [{id, f: flags now, d: changed item JSON}]. */
    private JsonArray updateDataFlags(Sess s, JsonObject u, JsonArray specs, String base) {
        JsonArray out = new JsonArray();
        for (JsonElement e : specs) {
            JsonObject spec = e.getAsJsonObject();
            List<Long> ids = new ArrayList<>();
            if ("type".equals(str(spec, "type"))) {
                int max = spec.has("maxItems") && spec.get("maxItems").getAsInt() > 0 ? spec.get("maxItems").getAsInt() : Integer.MAX_VALUE;
                for (JsonObject it : mItems.values()) {
                    if (str(it, "type").equals(str(spec, "data")) && access(u, it.get("id").getAsLong()) != 0 && ids.size() < max) {
                        ids.add(it.get("id").getAsLong());
                    }
                }
            } else {
                for (JsonElement id : spec.getAsJsonArray("data")) {
                    ids.add(id.getAsLong());
                }
            }
            long flags = spec.get("flags").getAsLong();
            for (long id : ids) {
                JsonObject it = visible(u, id);
                if (it == null) {
                    continue;
                }
                long old = s.flags.getOrDefault(id, 0L);
                long now = spec.get("mode").getAsInt() == 1 ? old | flags : spec.get("mode").getAsInt() == 2 ? old & ~flags : flags;
                if (now == 0) {
                    s.flags.remove(id);
                    s.sent.remove(id);
                    out.add(obj("id", id, "f", 0));
                } else {
                    JsonObject json = itemJson(u, it, now, base);
                    out.add(obj("id", id, "f", now, "d", diff(s.sent.get(id), json)));
                    s.flags.put(id, now);
                    s.sent.put(id, json);
                }
            }
        }
        return out;
    }

    /** Changes of the subscribed items since they were last sent: {tm, events: [{id, d}]}, d null = gone. */
    private JsonObject poll(Sess s, JsonObject u, String base) {
        JsonArray events = new JsonArray();
        for (Map.Entry<Long, Long> e : new ArrayList<>(s.flags.entrySet())) {
            JsonObject it = visible(u, e.getKey());
            if (it == null) {
                s.flags.remove(e.getKey());
                s.sent.remove(e.getKey());
                events.add(obj("id", e.getKey(), "d", null));
                continue;
            }
            JsonObject json = itemJson(u, it, e.getValue(), base);
            JsonObject d = diff(s.sent.get(e.getKey()), json);
            if (d.size() > 0) {
                events.add(obj("id", e.getKey(), "d", d));
                s.sent.put(e.getKey(), json);
            }
        }
        return obj("tm", now(), "events", events);
    }

    private static JsonObject diff(JsonObject old, JsonObject json) {
        JsonObject d = new JsonObject();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            if (old == null || !e.getValue().equals(old.get(e.getKey()))) {
                d.add(e.getKey(), e.getValue());
            }
        }
        return d;
    }

    private JsonObject searchItems(JsonObject u, JsonObject p, String base) {
        JsonObject spec = p.getAsJsonObject("spec");
        Pattern mask = Pattern.compile(("\\Q" + str(spec, "propValueMask") + "\\E").replace("*", "\\E.*\\Q")
                .replace("?", "\\E.\\Q"), Pattern.CASE_INSENSITIVE);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject it : mItems.values()) {
            if (str(it, "type").equals(str(spec, "itemsType")) && access(u, it.get("id").getAsLong()) != 0
                    && mask.matcher(str(it, "name")).matches()) {
                found.add(it);
            }
        }
        found.sort((a, b) -> str(a, "name").compareToIgnoreCase(str(b, "name")));
        int from = p.get("from").getAsInt();
        int to = p.get("to").getAsInt() == 0 ? found.size() : (int) Math.min(found.size(), p.get("to").getAsLong() + 1);
        JsonArray items = new JsonArray();
        for (int i = from; i < to; i++) {
            items.add(itemJson(u, found.get(i), p.get("flags").getAsLong(), base));
        }
        return obj("items", items, "totalItemsCount", found.size());
    }

    private JsonElement updatePlugin(JsonObject item, String plugin, String callMode, JsonElement entry) {
        if (!item.has(plugin) || !item.get(plugin).isJsonArray()) {
            return error(4);
        }
        JsonArray list = item.getAsJsonArray(plugin);
        long id = entry.isJsonObject() ? entry.getAsJsonObject().has("id") ? entry.getAsJsonObject().get("id").getAsLong() : 0
                : entry.getAsLong();
        int index = -1;
        long maxId = 0;
        for (int i = 0; i < list.size(); i++) {
            long entryId = list.get(i).getAsJsonObject().get("id").getAsLong();
            maxId = Math.max(maxId, entryId);
            if (entryId == id) {
                index = i;
            }
        }
        if (callMode.equals("create")) {
            JsonObject created = entry.deepCopy().getAsJsonObject();
            created.addProperty("id", maxId + 1);
            list.add(created);
        } else if (index < 0) {
            return error(4);
        } else if (callMode.equals("update")) {
            list.set(index, entry);
        } else {
            list.remove(index);
        }
        return list.deepCopy();
    }

    /** Drivers or trailers bound to the unit, by resource: {"<resourceId>": [{nm, ph}]}. */
    private JsonObject bound(JsonObject u, long unitId, String kind) {
        JsonObject out = new JsonObject();
        for (JsonElement e : mData.getAsJsonArray("resources")) {
            JsonObject res = e.getAsJsonObject();
            JsonArray list = new JsonArray();
            for (JsonElement b : res.getAsJsonArray(kind)) {
                if (b.getAsJsonObject().get("bind").getAsLong() == unitId) {
                    list.add(obj("nm", b.getAsJsonObject().get("nm"), "ph", b.getAsJsonObject().get("ph")));
                }
            }
            if (list.size() > 0 && access(u, res.get("id").getAsLong()) != 0) {
                out.add(res.get("id").getAsString(), list);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- geography

    private JsonArray locations(JsonArray coords) {
        JsonArray out = new JsonArray();
        for (JsonElement c : coords) {
            double lat = c.getAsJsonObject().get("lat").getAsDouble();
            double lon = c.getAsJsonObject().get("lon").getAsDouble();
            JsonObject best = null;
            double bestKm = Double.MAX_VALUE;
            for (JsonElement e : mData.getAsJsonArray("places")) {
                JsonObject place = e.getAsJsonObject();
                double km = km(lat, lon, place.get("lat").getAsDouble(), place.get("lon").getAsDouble());
                if (km < bestKm) {
                    best = place;
                    bestKm = km;
                }
            }
            out.add(bestKm < 0.3 ? str(best, "n") : String.format(Locale.US, "%.1f km from %s", bestKm, str(best, "n")));
        }
        return out;
    }

    /** {"<resourceId>": [ids of its zones, from spec.zoneId's lists or all when empty, that hold the point]}. */
    private JsonObject zonesByPoint(JsonObject u, JsonObject spec) {
        JsonObject out = new JsonObject();
        double lat = spec.get("lat").getAsDouble();
        double lon = spec.get("lon").getAsDouble();
        for (Map.Entry<String, JsonElement> e : spec.getAsJsonObject("zoneId").entrySet()) {
            JsonObject res = visible(u, Long.parseLong(e.getKey()));
            if (res == null) {
                continue;
            }
            JsonArray ids = new JsonArray();
            for (JsonElement z : res.getAsJsonArray("zones")) {
                JsonObject zone = z.getAsJsonObject();
                if ((e.getValue().getAsJsonArray().size() == 0 || e.getValue().getAsJsonArray().contains(zone.get("id")))
                        && contains(zone, lat, lon)) {
                    ids.add(zone.get("id"));
                }
            }
            if (ids.size() > 0) {
                out.add(e.getKey(), ids);
            }
        }
        return out;
    }

    /** A zone is a circle (radius "r" in metres around its one point) or a polygon of [lat, lon] points. */
    private static boolean contains(JsonObject zone, double lat, double lon) {
        JsonArray pts = zone.getAsJsonArray("p");
        if (zone.has("r")) {
            JsonArray c = pts.get(0).getAsJsonArray();
            return km(lat, lon, c.get(0).getAsDouble(), c.get(1).getAsDouble()) * 1000 <= zone.get("r").getAsDouble();
        }
        boolean inside = false;
        for (int i = 0, j = pts.size() - 1; i < pts.size(); j = i++) {
            double yi = pts.get(i).getAsJsonArray().get(0).getAsDouble(), xi = pts.get(i).getAsJsonArray().get(1).getAsDouble();
            double yj = pts.get(j).getAsJsonArray().get(0).getAsDouble(), xj = pts.get(j).getAsJsonArray().get(1).getAsDouble();
            if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Area in square metres. */
    private static double area(JsonObject zone) {
        JsonArray pts = zone.getAsJsonArray("p");
        if (zone.has("r")) {
            return Math.round(Math.PI * zone.get("r").getAsDouble() * zone.get("r").getAsDouble());
        }
        double sum = 0;
        double mPerDeg = 111320;
        double cos = Math.cos(Math.toRadians(pts.get(0).getAsJsonArray().get(0).getAsDouble()));
        for (int i = 0, j = pts.size() - 1; i < pts.size(); j = i++) {
            JsonArray a = pts.get(j).getAsJsonArray(), b = pts.get(i).getAsJsonArray();
            sum += a.get(1).getAsDouble() * cos * mPerDeg * b.get(0).getAsDouble() * mPerDeg
                    - b.get(1).getAsDouble() * cos * mPerDeg * a.get(0).getAsDouble() * mPerDeg;
        }
        return Math.round(Math.abs(sum) / 2);
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- messages, trips, sensors

    /**
     * A unit's messages, one every step seconds: message k (at k * step) lies at route point
     * k mod n. The route is the data's waypoints, each held for its stay count, joined by points
     * spaced for the unit's speed.
     */
    private static final class Route {
        final int step;
        final int n;
        final double[] lat;
        final double[] lon;
        final double[] cum;
        final int[] mov;

        Route(JsonArray waypoints, double speedKmh, int step) {
            this.step = step;
            List<double[]> pts = new ArrayList<>();
            for (int i = 0; i < waypoints.size(); i++) {
                JsonArray w = waypoints.get(i).getAsJsonArray();
                JsonArray next = waypoints.get((i + 1) % waypoints.size()).getAsJsonArray();
                double[] a = {w.get(0).getAsDouble(), w.get(1).getAsDouble()};
                double[] b = {next.get(0).getAsDouble(), next.get(1).getAsDouble()};
                for (int j = 0; j < w.get(2).getAsInt(); j++) {
                    pts.add(a);
                }
                int legs = waypoints.size() < 2 ? 0 : Math.max(1, (int) Math.round(km(a[0], a[1], b[0], b[1]) / (speedKmh * step / 3600)));
                for (int j = 1; j < legs; j++) {
                    pts.add(new double[]{a[0] + (b[0] - a[0]) * j / legs, a[1] + (b[1] - a[1]) * j / legs});
                }
            }
            n = pts.size();
            lat = new double[n];
            lon = new double[n];
            cum = new double[n + 1];
            mov = new int[n + 1];
            for (int i = 0; i < n; i++) {
                lat[i] = pts.get(i)[0];
                lon[i] = pts.get(i)[1];
                double seg = km(lat[i], lon[i], pts.get((i + 1) % n)[0], pts.get((i + 1) % n)[1]);
                cum[i + 1] = cum[i] + seg;
                mov[i + 1] = mov[i] + (seg > 0 ? 1 : 0);
            }
        }

        int at(long k) {
            return (int) Math.floorMod(k, (long) n);
        }

        /** Kilometres driven from message k to k + 1. */
        double seg(long k) {
            return cum[at(k) + 1] - cum[at(k)];
        }

        /** Kilometres driven before message k (counted from message 0). */
        double driven(long k) {
            return Math.floorDiv(k, n) * cum[n] + cum[at(k)];
        }

        /** Moving messages before message k. */
        long moving(long k) {
            return Math.floorDiv(k, n) * mov[n] + mov[at(k)];
        }

        int speed(long k) {
            return (int) Math.round(seg(k) * 3600 / step);
        }

        int course(long k) {
            int i = at(k), j = at(k + 1);
            double y = Math.sin(Math.toRadians(lon[j] - lon[i])) * Math.cos(Math.toRadians(lat[j]));
            double x = Math.cos(Math.toRadians(lat[i])) * Math.sin(Math.toRadians(lat[j]))
                    - Math.sin(Math.toRadians(lat[i])) * Math.cos(Math.toRadians(lat[j])) * Math.cos(Math.toRadians(lon[j] - lon[i]));
            return (int) Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
        }

        JsonObject point(long k) {
            return obj("t", k * step, "x", lon[at(k)], "y", lat[at(k)]);
        }
    }

    private long kMin(Route r) {
        return Math.floorDiv(mHistoryStart + r.step - 1, r.step);
    }

    /** Message range [k1, k2] of a time range, cut to the stored history and the clock. */
    private long[] range(Route r, long from, long to) {
        return new long[]{Math.max(Math.floorDiv(from + r.step - 1, r.step), kMin(r)), Math.min(Math.floorDiv(to, r.step), Math.floorDiv(now(), r.step))};
    }

    /** The track of a time range as an encoded polyline (1e-5 degrees, lat first). */
    private static String track(Route r, long[] k) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLon = 0;
        for (long i = k[0]; i <= k[1]; i++) {
            long lat = Math.round(r.lat[r.at(i)] * 1e5), lon = Math.round(r.lon[r.at(i)] * 1e5);
            if (i > k[0] && lat == lastLat && lon == lastLon) {
                continue;
            }
            for (long v : new long[]{lat - lastLat, lon - lastLon}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                for (; v >= 0x20; v >>= 5) {
                    sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                }
                sb.append((char) (v + 63));
            }
            lastLat = lat;
            lastLon = lon;
        }
        return sb.toString();
    }

    /** Trips in [k1, k2] as [first moving message, arrival message] pairs. */
    private static List<long[]> trips(Route r, long k1, long k2) {
        List<long[]> trips = new ArrayList<>();
        for (long k = k1; k <= k2; ) {
            if (r.seg(k) > 0) {
                long start = k;
                while (k <= k2 && r.seg(k) > 0) {
                    k++;
                }
                trips.add(new long[]{start, Math.min(k, k2)});
            } else {
                k++;
            }
        }
        return trips;
    }

    private static JsonObject trip(Route r, long start, long end, int measure) {
        double dist = (r.driven(end) - r.driven(start)) * (measure == 0 || measure == 3 ? 1 : 0.621371);
        double speed = end > start ? dist * 3600 / ((end - start) * r.step) : 0;
        String[] units = measure == 0 || measure == 3 ? new String[]{"km", "km/h"} : new String[]{"mi", "mph"};
        return obj("state", 1, "from", r.point(start), "to", r.point(end), "distance", round1(dist),
                "avg_speed", Math.round(speed), "format", obj("distance", String.format(Locale.US, "%.1f %s", dist, units[0]),
                        "avg_speed", Math.round(speed) + " " + units[1]));
    }

    /** Sensor value of parameter p at message k (NA when the unit has no messages). */
    private double value(JsonObject unit, Route r, String p, long k) {
        switch (p) {
            case "in1":
                return r == null ? NA : r.seg(k) > 0 ? 1 : 0;
            case "odom":
                return unit.get("mileage0").getAsDouble() + (r == null ? 0 : r.driven(k) - r.driven(kMin(r)));
            case "fuel":
                if (r == null || !unit.has("fuel")) {
                    return NA;
                }
                JsonObject fuel = unit.getAsJsonObject("fuel");
                long lastFill = Math.floorDiv(k * r.step - fuel.get("fillAt").getAsLong(), DAY) * DAY + fuel.get("fillAt").getAsLong();
                return Math.max(0, fuel.get("capacity").getAsDouble()
                        - fuel.get("per100").getAsDouble() / 100 * (r.driven(k) - r.driven(Math.floorDiv(lastFill, r.step))));
            default:
                JsonObject params = unit.getAsJsonObject("params");
                return params.has(p) ? params.get(p).getAsDouble() : NA;
        }
    }

    private static String format(JsonObject sensor, double v) {
        return v == NA ? "N/A" : str(sensor, "t").equals("engine operation") ? (v != 0 ? "On" : "Off")
                : String.format(Locale.US, "%.1f %s", v, str(sensor, "m"));
    }

    /** Which event group a sensor's values go to: ignition, lls (fuel) or sensors. */
    private static String group(JsonObject sensor) {
        String t = str(sensor, "t");
        return t.equals("engine operation") ? "ignition" : t.equals("fuel level") ? "lls" : "sensors";
    }

    /** unit/get_events: each sensor's current value by group, {"<sensorId>": {value, format, from}}. */
    private JsonObject unitEvents(JsonObject unit, Route r, String eventTypes) {
        JsonObject out = new JsonObject();
        long k = r != null ? Math.floorDiv(now(), r.step) : 0;
        for (JsonElement e : unit.getAsJsonArray("sensors")) {
            JsonObject sensor = e.getAsJsonObject();
            if (!eventTypes.contains(group(sensor))) {
                continue;
            }
            double v = value(unit, r, str(sensor, "p"), k);
            if (!out.has(group(sensor))) {
                out.add(group(sensor), new JsonObject());
            }
            out.getAsJsonObject(group(sensor)).add(sensor.get("id").getAsString(), obj("value", v == NA ? v : round1(v),
                    "format", obj("value", format(sensor, v)), "from", obj("t", r != null ? k * r.step : 0)));
        }
        return out;
    }

    /** events/load: trips, fuel fills, sensor and ignition intervals in [timeFrom, timeTo], as the detectors ask. */
    private JsonObject eventsLoad(JsonObject unit, Route r, JsonObject p) {
        JsonObject selector = new JsonObject();
        if (r == null) {
            return obj("selector", selector);
        }
        long[] k = range(r, p.get("timeFrom").getAsLong(), p.get("timeTo").getAsLong());
        List<long[]> trips = trips(r, k[0], k[1]);
        int measure = p.has("measure") ? p.get("measure").getAsInt() : 0;
        for (JsonElement d : p.getAsJsonArray("detectors")) {
            String type = str(d.getAsJsonObject(), "type");
            JsonObject byKey = new JsonObject();
            if (type.equals("trips")) {
                JsonArray list = new JsonArray();
                for (long[] t : trips) {
                    list.add(trip(r, t[0], t[1], measure));
                }
                byKey.add(unit.get("id").getAsString(), list);
            }
            for (JsonElement e : unit.getAsJsonArray("sensors")) {
                JsonObject sensor = e.getAsJsonObject();
                JsonArray list = new JsonArray();
                if (type.equals("lls") && group(sensor).equals("lls")) {
                    JsonObject fuel = unit.getAsJsonObject("fuel");
                    long fillAt = fuel.get("fillAt").getAsLong();
                    for (long f = Math.floorDiv(k[0] * r.step - fillAt + DAY - 1, DAY) * DAY + fillAt; f <= k[1] * r.step; f += DAY) {
                        long kf = Math.floorDiv(f, r.step);
                        double filled = Math.min(fuel.get("capacity").getAsDouble(), fuel.get("per100").getAsDouble() / 100
                                * (r.driven(kf) - r.driven(Math.floorDiv(f - DAY, r.step))));
                        list.add(obj("filled", round1(filled), "format", obj("filled", String.format(Locale.US, "%.1f l", filled),
                                "theft", ""), "from", r.point(kf), "to", r.point(kf + 5), "timeDiff", f));
                    }
                } else if (type.equals("ignition") && group(sensor).equals("ignition")
                        || type.equals("sensors") && group(sensor).equals("sensors") && str(sensor, "t").matches("odometer|counter")) {
                    for (long[] t : trips) {
                        double km = r.driven(t[1]) - r.driven(t[0]);
                        list.add(obj("from", r.point(t[0]), "to", r.point(t[1]), "summary", round1(km),
                                "format", obj("value", type.equals("ignition") ? "On" : String.format(Locale.US, "%.1f km", km))));
                    }
                } else {
                    continue;
                }
                byKey.add(sensor.get("id").getAsString(), list);
            }
            selector.add(type, byKey);
        }
        return obj("selector", selector);
    }

    /** events/check_updates: for each unit given to events/update_units, its trip state and ignition. */
    private JsonObject checkUpdates(Sess s, JsonObject u, int measure) {
        JsonObject out = new JsonObject();
        for (Map.Entry<Long, Long> e : s.eventUnits.entrySet()) {
            JsonObject unit = visible(u, e.getKey());
            Route r = mRoutes.get(e.getKey());
            if (unit == null || r == null) {
                continue;
            }
            long now = Math.floorDiv(now(), r.step);
            boolean moving = r.seg(now) > 0;
            long start = now;
            while (start - 1 >= kMin(r) && (r.seg(start - 1) > 0) == moving) {
                start--;
            }
            JsonObject state = moving ? trip(r, start, now, measure) : obj("state", 0, "from", r.point(start), "to", r.point(now));
            JsonObject ignition = new JsonObject();
            for (JsonElement sensor : unit.getAsJsonArray("sensors")) {
                long id = sensor.getAsJsonObject().get("id").getAsLong();
                if (group(sensor.getAsJsonObject()).equals("ignition") && (e.getValue() == 0 || e.getValue() == id)) {
                    ignition.add(String.valueOf(id), obj("value", moving ? 1 : 0));
                    break;
                }
            }
            JsonArray list = new JsonArray();
            list.add(obj("trips", state));
            list.add(obj("ignition", ignition));
            out.add(e.getKey().toString(), list);
        }
        return out;
    }

    // ---------------------------------------------------------------- helpers

    private NanoHTTPD.Response icon(String name, String size) throws IOException {
        int px = size != null ? Math.max(8, Math.min(256, Integer.parseInt(size))) : 32;
        JsonObject unit = name.matches("\\d+") ? mItems.get(Long.parseLong(name)) : null;
        BufferedImage img = new BufferedImage(px, px, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(unit != null && unit.has("color") ? unit.get("color").getAsInt() : name.hashCode() & 0xffffff));
        g.fillOval(0, 0, px - 1, px - 1);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "image/png",
                new ByteArrayInputStream(png.toByteArray()), png.size());
    }

    private static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonObject error(int code) {
        return obj("error", code);
    }

    /** A JSON object from key, value pairs (values: JsonElement, Number, Boolean, String or null). */
    private static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            o.add((String) keyValues[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : new JsonPrimitive(v.toString()));
        }
        return o;
    }
}
