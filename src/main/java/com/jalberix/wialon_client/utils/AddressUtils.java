/*
 * Resolves map coordinates to display addresses through the Wialon Gis geocoder, and, when the
 * current user's "m_gia" custom property is 1, replaces each address with the names of the
 * geofence zones that contain the point. Zone-aware requests from resolveAddress are queued under
 * a shared monitor and drained by a single 500 ms delayed task. That task passes them to
 * requestAddresses, which geocodes them and then may run three further steps: getResources (once),
 * getZonesByPoint and resolveZonesNames. publishAddressesResults then hands each result to its
 * callbacks and fills two LRU caches. Zone instances are interned in zonesCache, so names fetched
 * once are shared by later requests.
 */
package com.jalberix.wialon_client.utils;

import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ImageSpan;
import android.util.LruCache;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.wialon.core.Session;
import com.wialon.extra.SearchSpec;
import com.wialon.item.Item;
import com.wialon.item.Resource;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.remote.handlers.SearchResponseHandler;
import com.wialon.util.Gis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AddressUtils {

    /**
     * One worker thread runs every delayed flush task, so two flushes never overlap each other.
     */
    private static ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * The pending flush. When it is null or done, the next queued request schedules a new one. The
     * task itself resets it to null while holding monitor.
     */
    private static ScheduledFuture scheduleTask;

    //cache for addresses with zones
    private static LruCache<LatLng, Spanned> addressesWithZonesCache = new LruCache<>(300);

    //cache for addresses without zones
    private static LruCache<LatLng, String> addressesWithoutZonesCache = new LruCache<>(300);

    /**
     * Pending callbacks for each coordinate, plus two parallel lists. A coordinate enters
     * requestUnitsLatLongs once, and its first unit goes into requestUnits at the same index, so
     * index i in both lists refers to the same request.
     */
    private static LinkedHashMap<LatLng, List<AddressCallback>> staticAddressesCallbacks = new LinkedHashMap<>();
    private static List<LatLng> requestUnitsLatLongs = new ArrayList<>();
    private static List<Unit> requestUnits = new ArrayList<>();

    /**
     * Guards the three pending collections and scheduleTask, and is also held while results are
     * published.
     */
    private static final Object monitor = new Object();

    /**
     * JSON object keyed by each resource id, each key holding an empty array. It is sent as the
     * "zoneId" spec of get_zones_by_point. It stays null until a resource search succeeds and is
     * reset by cleanAddressesCache.
     */
    private static JsonObject resourceZoneIds;

    /**
     * Interning list for Zone objects, searched linearly by resId and zoneId. cleanAddressesCache
     * does not clear it.
     */
    private static List<Zone> zonesCache = new ArrayList<>();

    /**
     * This class writes to this map only when cleanAddressesCache clears it.
     */
    public static Map<LatLng, Spanned> UiAddressesCache = new HashMap<>();

    public static Map<Unit, Spanned> unitPreviousAddresses = new HashMap<>();

    /**
     * Returns existing in cache or creates new instance.
     */
    private static Zone getZone(long resId, long zoneId){
        // Builds a probe Zone and looks it up with equals, which compares only resId and zoneId.
        // For example, getZone(5, 12) called twice returns the same instance, so a name or colour
        // set on it once is seen by every later lookup.
        Zone zone = new Zone(resId, zoneId);
        int idx = zonesCache.indexOf(zone);
        if(idx != -1){
            return zonesCache.get(idx);
        }
        zonesCache.add(zone);
        return zone;
    }


    /**
     * Defaults to the batched, zone-aware path.
     */
    public static void resolveAddress(final LatLng latLng, final Unit unit, AddressCallback addressCallback) {
        resolveAddress(latLng, unit, addressCallback, false);
    }

    /**
     * With justAddress set, the plain-address cache is checked, or one point is geocoded at once.
     * Otherwise the request is queued for the next batched flush. Any exception thrown while
     * handling the request is caught and printed.
     */
    public static void resolveAddress(final LatLng latLng, final Unit unit, final AddressCallback addressCallback, final boolean justAddress) {
        try{
            if (justAddress) {
                // This cache is filled only by publishAddressesResults. Results from the
                // single-point request below are not stored in it.
                final String address = addressesWithoutZonesCache.get(latLng);

                if (address != null) {
                    addressCallback.onAddressResolved(latLng, unit, new SpannedString(address));
                } else {
                    // Sends a one-element JSON array built by string concatenation. The callback
                    // fires only if the response is a non-empty array; otherwise it is never
                    // called.
                    Gis.getLocations("[{\"lat\":" + latLng.latitude + ",\"lon\":" + latLng.longitude + "}]", new ResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            JsonElement jsonElement = Session.getInstance().getJsonParser().parse(response);
                            if (jsonElement.isJsonArray()) {
                                JsonArray jResponse = jsonElement.getAsJsonArray();
                                if (jResponse.size() > 0) {
                                    addressCallback.onAddressResolved(latLng, unit, new SpannedString(jResponse.get(0).getAsString()));
                                }
                            }
                        }
                    });
                }
            } else {

                // The null check applies only to this branch.
                if(latLng == null || addressCallback == null) return;

                final Spanned address = addressesWithZonesCache.get(latLng);

                if (address != null) {
                    addressCallback.onAddressResolved(latLng, unit, address);
                } else {
                    synchronized (monitor) {
                        List<AddressCallback> callbacks = staticAddressesCallbacks.get(latLng);
                        // This is the first pending request for this coordinate since the last
                        // flush. Only here are the coordinate and unit recorded, which keeps the
                        // two parallel lists aligned. A second unit at the same coordinate reuses
                        // the first unit's slot.
                        if (callbacks == null) {
                            callbacks = new ArrayList<>();
                            requestUnitsLatLongs.add(latLng);
                            requestUnits.add(unit);
                            staticAddressesCallbacks.put(latLng, callbacks);
                        }
                        // contains uses equals, so the same callback registered twice for one
                        // point is called once.
                        if(!callbacks.contains(addressCallback)) {
                            callbacks.add(addressCallback);
                            staticAddressesCallbacks.put(latLng, callbacks);
                        }

                        // At most one flush is pending. For example, calls at 0, 100 and 300 ms
                        // all join the flush scheduled for 500 ms.
                        if (scheduleTask == null || scheduleTask.isDone()) {
                            scheduleTask = scheduledExecutor.schedule(new Callable() {
                                @Override
                                public Object call() throws Exception {

                                    // The copies are allocated outside the lock and filled inside
                                    // it.
                                    List<LatLng> copyLatLongs = new ArrayList<>(requestUnitsLatLongs.size());
                                    List<Unit> copyUnits = new ArrayList<>(requestUnits.size());
                                    LinkedHashMap<LatLng, List<AddressCallback>> callbackList = new LinkedHashMap<>();

                                    synchronized (monitor) {
                                        copyLatLongs.addAll(requestUnitsLatLongs);
                                        copyUnits.addAll(requestUnits);

                                        callbackList.putAll(staticAddressesCallbacks);

                                        // Copying and clearing happen under the same lock that
                                        // enqueueing uses, so a request added concurrently lands
                                        // either in this batch or in the next one. Resetting
                                        // scheduleTask here lets that next request schedule a new
                                        // flush.
                                        scheduleTask = null;
                                        staticAddressesCallbacks.clear();
                                        requestUnitsLatLongs.clear();
                                        requestUnits.clear();
                                    }

                                    // Runs outside monitor. requestAddresses synchronizes on the
                                    // class object instead.
                                    requestAddresses(copyLatLongs, copyUnits, callbackList);

                                    return true;
                                }
                            }, 500, TimeUnit.MILLISECONDS);
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Geocodes all positions in one call, then picks the zone path or the plain path.
     * AddressPosition objects are serialized by Gson into objects with lon and lat fields. The
     * response is used as an array aligned by index with unitsPositions. The method lock covers
     * only issuing the request, not the asynchronous steps that follow. This handler overrides
     * only onSuccess.
     */
    private synchronized static void requestAddresses(final List<LatLng> unitsPositions, final List<Unit> units, final LinkedHashMap<LatLng, List<AddressCallback>> addressesCallbacks) {

        final List<AddressPosition> addressPositions = new ArrayList<>();

        for (LatLng unitPosition : unitsPositions) {
            addressPositions.add(new AddressPosition(unitPosition));
        }

        Gis.getLocations(Session.getInstance().getGson().toJson(addressPositions), new ResponseHandler() {
            /**
             * @param response will contains:
             *                 array of strings
             *                 each response element contain address for correspond unit
             */
            @Override
            public void onSuccess(final String response) {

                final JsonElement addressesResponse = Session.getInstance().getJsonParser().parse(response);

                // Zone lookup happens only when the user exists and the "m_gia" property, default
                // "0", parses to 1.
                User currUser = Session.getInstance().getCurrUser();
                if (currUser != null &&
                        Integer.valueOf(currUser.getCustomProperty("m_gia", "0")) == 1) {

                    // Once zones per point are known, unnamed zones are named first if there are
                    // any, and then the results are published.
                    ZonesByPointCallback zonesByPointCallback = new ZonesByPointCallback() {
                        @Override
                        void onZonesResolver(final Map<LatLng, List<Zone>> zonesByPoint, final Map<Long, List<Zone>> zonesWithoutNamesByResId) {
                            if (zonesWithoutNamesByResId.size() > 0) {
                                resolveZonesNames(zonesWithoutNamesByResId, new Callback() {
                                    @Override
                                    public void onComplete() {
                                        publishAddressesResults(unitsPositions, zonesByPoint, addressesCallbacks, units, addressesResponse);
                                    }
                                });
                            } else {
                                publishAddressesResults(unitsPositions, zonesByPoint, addressesCallbacks, units, addressesResponse);
                            }
                        }
                    };

                    // The resource list is fetched once and reused. If the search leaves it null,
                    // every point falls back to the plain address.
                    if (resourceZoneIds == null) {
                        getResources(new Callback() {
                            @Override
                            public void onComplete() {
                                if (resourceZoneIds != null) {
                                    getZonesByPoint(unitsPositions, resourceZoneIds, zonesByPointCallback);
                                } else {
                                    publishAddressesResults(unitsPositions, null, addressesCallbacks, units, addressesResponse);
                                }
                            }
                        });
                    } else {
                        getZonesByPoint(unitsPositions, resourceZoneIds, zonesByPointCallback);
                    }
                } else {
                    publishAddressesResults(unitsPositions, null, addressesCallbacks, units, addressesResponse);
                }
            }
        });
    }

    /**
     * Fills out zones' names
     */
    private synchronized static void resolveZonesNames(Map<Long, List<Zone>> resourcesAndZones, final Callback completeCallback) {

            // Sends one batch containing one get_zone_data call per resource, listing that
            // resource's unnamed zone ids. Each item response fills name, colour and area on the
            // interned Zone objects, which are the same instances already held in zonesByPoint.
            // completeCallback runs on both batch success and batch failure, so publishing always
            // proceeds; a zone still unnamed shows only its coloured dot.
            RemoteHttpClient.getInstance().startBatch();

            for (Map.Entry<Long, List<Zone>> entry : resourcesAndZones.entrySet()) {
                final JsonObject params = new JsonObject();
                params.addProperty("itemId", entry.getKey());
                JsonArray colJsonArray = new JsonArray();
                for (Zone zoneWithoutInfo : entry.getValue()) {
                    colJsonArray.add(new JsonPrimitive(zoneWithoutInfo.zoneId));
                }
                params.add("col", colJsonArray);
                params.addProperty("flags", 17);
                RemoteHttpClient.getInstance().remoteCall("resource/get_zone_data", params, new ResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        super.onSuccess(response);
                        JsonElement element = Session.getInstance().getJsonParser().parse(response);
                        if(element.isJsonArray()){
                            for(JsonElement el : element.getAsJsonArray()){
                                // An element missing any of the five keys is skipped, and its zone
                                // stays unnamed.
                                if(el.isJsonObject() && el.getAsJsonObject().has("id") && el.getAsJsonObject().has("rid") &&
                                        el.getAsJsonObject().has("n") && el.getAsJsonObject().has("ar") && el.getAsJsonObject().has("c")) {

                                    // getZone returns the interned instance, so this update is
                                    // visible through the zone lists built in getZonesByPoint.
                                    Zone zone = getZone(el.getAsJsonObject().get("rid").getAsLong(), el.getAsJsonObject().get("id").getAsLong());
                                    zone.name = el.getAsJsonObject().get("n").getAsString();
                                    zone.color = el.getAsJsonObject().get("c").getAsInt();
                                    zone.area = el.getAsJsonObject().get("ar").getAsDouble();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                        super.onFailure(statusCode, error);
                    }
                });
            }

            RemoteHttpClient.getInstance().finishBatch(new ResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    super.onSuccess(response);
                    completeCallback.onComplete();
                }

                @Override
                public void onFailure(int statusCode, Throwable error) {
                    super.onFailure(statusCode, error);
                    completeCallback.onComplete();
                }
            });
    }

    /**
     * Sends one get_zones_by_point call per position in a single batch. The per-call handlers only
     * defer to the base class. The batch handler parses the combined response, where element i
     * answers unitsPositions.get(i) and maps resource id strings to arrays of zone ids. A position
     * whose element is not a non-empty object gets no entry, and so falls back to the plain
     * address.
     */
    private synchronized static void getZonesByPoint(final List<LatLng> unitsPositions, JsonObject resourceZoneIds, final ZonesByPointCallback callback) {

    	RemoteHttpClient.getInstance().startBatch();

        for (final LatLng unitPosition : unitsPositions) {

            final JsonObject params = new JsonObject();
            final JsonObject specParams = new JsonObject();
            params.add("spec", specParams);
            // Every request shares the same resourceZoneIds instance as its zoneId spec.
            specParams.add("zoneId", resourceZoneIds);
            specParams.addProperty("lat", unitPosition.latitude);
            specParams.addProperty("lon", unitPosition.longitude);

            RemoteHttpClient.getInstance().remoteCall("resource/get_zones_by_point", params, new ResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    super.onSuccess(response);
                }

                @Override
                public void onFailure(int statusCode, Throwable error) {
                    super.onFailure(statusCode, error);
                }

            });
        }

        RemoteHttpClient.getInstance().finishBatch(new ResponseHandler(callback) {

            @Override
            public void onSuccess(String response) {

                Map<LatLng, List<Zone>> zonesByPoint = new HashMap<>();
                Map<Long, List<Zone>> zonesWithoutNamesByResId = new HashMap<>();

                JsonElement jsonElement = Session.getInstance().getJsonParser().parse(response);

                // response contains @unitsPositions.size() array of objects
                // each array element is object while response to {get_zones_by_point}
                if (jsonElement.isJsonArray()) {

                    for (int i = 0; i < jsonElement.getAsJsonArray().size(); i++) {
                        JsonElement obj = jsonElement.getAsJsonArray().get(i);

                        if (obj.isJsonObject() && obj.getAsJsonObject().entrySet().size() > 0) {
                            //values is zone id's
                            List<Zone> zones = new ArrayList<>();
                            // Iterate over all resources and get from each one array of zones ids
                            for (Map.Entry<String, JsonElement> entry : obj.getAsJsonObject().entrySet()) {
                                //JsonArray is zone id's
                                JsonElement value = entry.getValue();
                                if (value.isJsonArray()) {
                                    // JsonArray in Array so parse it
                                    for (JsonElement val : value.getAsJsonArray()) {
                                        if (val.isJsonPrimitive()) {
                                        	
                                        	// The object key is the resource id as a string, and
                                        	// each primitive in its array is a zone id.
                                        	Zone zone = getZone(Long.valueOf(entry.getKey()), val.getAsLong());
                                            zones.add(zone);

                                            //prepare zones without names for to get names
                                            if (zone.name == null) {
                                                List<Zone> zonesWithoutName = zonesWithoutNamesByResId.get(zone.resId);
                                                if (zonesWithoutName == null) {
                                                    zonesWithoutName = new ArrayList<>();
                                                }
                                                zonesWithoutName.add(zone);
                                                // Grouping by resource lets resolveZonesNames send
                                                // one call per resource.
                                                zonesWithoutNamesByResId.put(zone.resId, zonesWithoutName);
                                            }
                                        }
                                    }
                                }
                            }
                            // Index i of the response is matched to index i of the positions.
                            zonesByPoint.put(unitsPositions.get(i), zones);
                        }
                    }
                }
                callback.onZonesResolver(zonesByPoint, zonesWithoutNamesByResId);
                super.onSuccess(response);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                // On failure the maps are empty, so nothing is named and every point falls back to
                // its plain address.
                callback.onZonesResolver(new HashMap<LatLng, List<Zone>>(), new HashMap<Long, List<Zone>>());
                super.onFailure(statusCode, error);
            }
        });
    }

    /**
     * Searches all avl_resource items, with property mask "*" on sys_name, base data flag and
     * range 0 to Integer.MAX_VALUE. Each Resource id becomes a key in resourceZoneIds. resCallback
     * runs on both success and failure.
     */
    private static void getResources(final Callback resCallback) {
    	
    	
    	final SearchSpec spec = new SearchSpec();
        spec.setItemsType(Item.ItemType.avl_resource);
        spec.setPropName("sys_name");
        spec.setPropValueMask("*");
        spec.setSortType("sys_name");
        Session.getInstance().searchItems(spec, 1, Item.dataFlag.base.getValue(), 0, Integer.MAX_VALUE,
                new SearchResponseHandler() {

                    @Override
                    public void onSuccessSearch(Item... items) {
                        super.onSuccessSearch(items);
                        // The map is assigned before the callback runs, so getZonesByPoint sees
                        // the new value. If the search fails, the callback is called with the map left unset.
                        resourceZoneIds = new JsonObject();
                        for(Item it : items){
                            if(it instanceof Resource){
                            	// Items that are not Resource instances are skipped.
                            	resourceZoneIds.add(String.valueOf(it.getId()), new JsonArray());
                            }
                        }
                        resCallback.onComplete();
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                        super.onFailure(statusCode, error);
                        resCallback.onComplete();
                    }
                });
    }

    /**
     * The callbacks parameter here is the drained copy, not the field of the same name. For each
     * position i, non-empty zones give the zone string; otherwise element i of the geocoder array
     * is used. It runs while holding monitor, so resolveAddress calls on other threads wait until
     * every callback returns.
     */
    private static void publishAddressesResults(List<LatLng> unitsPositions, Map<LatLng, List<Zone>> zonesByPoint,
                                                LinkedHashMap<LatLng, List<AddressCallback>> staticAddressesCallbacks,
                                                List<Unit> units, JsonElement addressesResponse) {

        synchronized (monitor) {
            for (int i = 0; i < unitsPositions.size(); i++) {

                LatLng latLng = unitsPositions.get(i);
                // Each drained position has a callbacks entry, because both were created together
                // in resolveAddress.
                List<AddressCallback> addressCallbacks = staticAddressesCallbacks.get(latLng);
                List<Zone> zones = null;
                if(zonesByPoint != null){
                    zones = zonesByPoint.get(latLng);
                }
                Spanned address;
                if (zones != null && zones.size() > 0) {
                    address = getAddressByZones(zones);
                } else {
                    // addressesResponse must be an array with at least unitsPositions.size()
                    // elements.
                    address = new SpannedString(addressesResponse.getAsJsonArray().get(i).getAsString());
                }
                for (AddressCallback addressCallback : addressCallbacks) {
                    addressCallback.onAddressResolved(latLng, units.get(i), address);
                }
                // The with-zones cache stores whichever result was chosen, while the plain cache
                // below always gets the geocoder string.
                addressesWithZonesCache.put(latLng, address);
                addressesWithoutZonesCache.put(latLng, addressesResponse.getAsJsonArray().get(i).getAsString());
            }
        }
    }

    /**
     * Sorts the list in place by ascending area, so the smallest zone comes first. Each zone adds
     * ", " (from the second zone on), then a space carrying a coloured dot, then its name if
     * known. For example, zones A with area 50 and B with area 10 give "•B, •A", where each • is a
     * span on a space.
     */
    private static Spanned getAddressByZones(List<Zone> zones) {

        SpannableStringBuilder addressWithZones = new SpannableStringBuilder();

        // place zones in order depending on area
        Collections.sort(zones, new Comparator<Zone>() {
            @Override
            public int compare(Zone zone1, Zone zone2) {
                if (zone1.area < zone2.area) {
                    return -1;
                } else if (zone1.area > zone2.area) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        for (int i=0; i<zones.size(); i++) {

            Zone zone = zones.get(i);

            if (i != 0) {
                addressWithZones.append(", ");
            }
            ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
            // Forcing the top byte to 0xff makes the dot opaque whatever alpha the stored colour
            // carries.
            shapeDrawable.getPaint().setColor(zone.color | 0xff000000);
            // 10 dp converted to pixels with the system density. For example, density 2.0 gives a
            // 20 px dot.
            int size = (int)(10 * Resources.getSystem().getDisplayMetrics().density);
            shapeDrawable.setBounds(0, 0, size, size);
            ImageSpan imageSpan = new ImageSpan(shapeDrawable, ImageSpan.ALIGN_BASELINE);
            addressWithZones.append(" ");
            // The span covers only the single space appended just above.
            addressWithZones.setSpan(imageSpan, addressWithZones.length() - 1, addressWithZones.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (zone.name != null) {
                addressWithZones.append(zone.name);
            }
        }

        return addressWithZones;
    }

    /**
     * Receives the coordinate, the unit recorded for it, and the resolved text.
     */
    public interface AddressCallback {
        void onAddressResolved(LatLng latLng, Unit unit, Spanned address);
    }

    /**
     * Signals that an asynchronous step finished, whether it succeeded or not; it carries no
     * result.
     */
    private interface Callback {
        void onComplete();
    }

    /**
     * Identity is resId plus zoneId. Name, colour and area start empty and are filled later by
     * resolveZonesNames, and equality ignores them so that getZone can find the shared instance.
     */
    private static class Zone {
        long resId;
        long zoneId;
        String name;
        int color;
        double area;

        Zone(long resId, long zoneId) {
            this.resId = resId;
            this.zoneId = zoneId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Zone zone = (Zone) o;

            if (resId != zone.resId) return false;
            return zoneId == zone.zoneId;
        }

        @Override
        public int hashCode() {
            // Folds each long into an int and combines them with factor 31, keeping hashCode
            // consistent with equals.
            int result = (int) (resId ^ (resId >>> 32));
            result = 31 * result + (int) (zoneId ^ (zoneId >>> 32));
            return result;
        }
    }

    /**
     * Extends ResponseHandler. getZonesByPoint both passes it to a ResponseHandler constructor and
     * calls onZonesResolver on it directly.
     */
    private abstract static class ZonesByPointCallback extends ResponseHandler {
        abstract void onZonesResolver(Map<LatLng, List<Zone>> zonesByPoint, Map<Long, List<Zone>> zonesWithoutNamesByResId);
    }

    /**
     * Gives the shape Gson serializes for the geocoder request. A null position is sent as 0, 0.
     */
    private static class AddressPosition {
        private double lon = 0;
        private double lat = 0;

        private AddressPosition(LatLng pos) {
            if (pos != null) {
                this.lon = pos.longitude;
                this.lat = pos.latitude;
            }
        }
    }
    
    /**
     * Clears both address caches and both public maps, and nulls resourceZoneIds so the next zone
     * lookup searches resources again. Interned zones and pending requests are kept.
     */
    public static void cleanAddressesCache(){
        addressesWithZonesCache.evictAll();
        UiAddressesCache.clear();
        unitPreviousAddresses.clear();
        addressesWithoutZonesCache.evictAll();
        resourceZoneIds = null;
    }

}
