/*
 * Builds "events/load" requests for a unit, turns the JSON "selector" reply into Event lists, and
 * hands them to an EventsCallbacks listener. The reply can hold trips, fuel level (lls), sensor
 * and ignition intervals. A second group of methods turns those Events into PairTime timeline
 * bars: one entry per event, bucketed by timelineState, then merged when the gap between
 * neighbours is small enough. A third group splits display strings on spaces and styles them as
 * alternating large and small coloured spans. Every method is static; the only shared data are the
 * DAY and AVAILABLE_SENSORS constants plus MemoryCache.userMeasure, which is read each time a
 * request is built.
 */
package com.jalberix.wialon_client.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.model.ShortEvent;
import com.jalberix.wialon_client.ui.views.timeline.PairTime;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.util.DateTime;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Has only static members and keeps no instance state. Each network method ends every path of its
 * response handler, success or failure, with a call to onEventsLoaded.
 */
public class UnitEventsUtils {

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, used as a fixed day length by regroupEvents,
     * getTimePairsByDay and getDaysBetween, whatever the calendar day really is.
     */
    private static final long DAY = 1000L * 60L * 60L * 24L;
    /**
     * 1000 * 60 * 30 = 1,800,000 ms, that is 30 minutes; the product fits in int before it is
     * widened to long.
     */
    private static final long TIME_STEP = (1000 * 60 * 30);

    /**
     * Matching against ShortEvent.getType() is exact and case-sensitive, so a type of "Odometer"
     * would not pass getAvailableShortEvents. The double-brace form builds an anonymous HashSet
     * subclass filled once when the class loads.
     */
    private static final Set<String> AVAILABLE_SENSORS = new HashSet<String>() {
        {
            add("odometer");
            add("mileage");
            add("counter");
            add("digital");
            add("engine operation");
        }
    };

    /**
     * Both loaders always pass a non-null list, which is empty when the request fails or the reply
     * has nothing usable.
     */
    public interface EventsCallbacks {

        void onEventsLoaded(List<Event> events);

    }

    /**
     * Returns a new list in input order; the input list is not modified. A null argument throws
     * NullPointerException in the for loop.
     */
    public static List<ShortEvent> getAvailableShortEvents(List<ShortEvent> shortEvents) {
        List<ShortEvent> availableShortEvents = new ArrayList<>();
        for (ShortEvent event : shortEvents) {
            if (AVAILABLE_SENSORS.contains(event.getType())) {
                availableShortEvents.add(event);
            }

        }

        return availableShortEvents;
    }

    /**
     * If two ShortEvents share an id, the later one's type overwrites the earlier one in the map.
     * The map is a HashMap, so iterating it later has no defined order.
     */
    public static Map<Integer, String> getShortEventsIds(List<ShortEvent> shortEvents) {
        Map<Integer, String> ids = new HashMap<>();
        for (ShortEvent event : shortEvents) {
            ids.put(event.getId(), event.getType());
        }

        return ids;
    }

    /**
     * Asks for trips and lls intervals between timeFrom and timeTo, then delivers trips (with gap
     * events between them) followed by lls events through callbacks.
     */
    public static void loadEvents(
            final Unit unit,
            final long timeFrom,
            final long timeTo,
            final EventsCallbacks callbacks) {
        //подготавливаем данные для запроса
        final JsonObject eventsLoadRequest = new JsonObject();
        eventsLoadRequest.addProperty("itemId", unit.getId());
        eventsLoadRequest.addProperty("ivalType", 1);
        eventsLoadRequest.addProperty("timeFrom", timeFrom);
        eventsLoadRequest.addProperty("timeTo", timeTo);
        // The measure value is read from MemoryCache when the request is built, so a later change
        // to it affects only later requests.
        eventsLoadRequest.addProperty("measure", MemoryCache.userMeasure);
        eventsLoadRequest.addProperty("lang", Locale.getDefault().getLanguage());

        JsonObject tripsDetectorData = new JsonObject();
        tripsDetectorData.addProperty("type", "trips");
        tripsDetectorData.addProperty("filter1", 0);

        JsonObject llsDetectorData = new JsonObject();
        llsDetectorData.addProperty("type", "lls");
        llsDetectorData.addProperty("filter1", 0);

        // Only the trips and lls detectors are requested here; the timeline loader below adds
        // sensors and ignition.
        JsonArray detectorsArray = new JsonArray();
        detectorsArray.add(tripsDetectorData);
        detectorsArray.add(llsDetectorData);

        eventsLoadRequest.add("detectors", detectorsArray);

        // Here the selector window repeats the request's own timeFrom/timeTo, unlike the timeline
        // request, which sends 0 as the selector start.
        JsonObject selectorData = new JsonObject();
        selectorData.addProperty("type", "*");
        selectorData.addProperty("timeFrom", timeFrom);
        selectorData.addProperty("timeTo", timeTo);
        selectorData.addProperty("detalization", 39);

        eventsLoadRequest.add("selector", selectorData);


        //получаем данные по точкам поездок
        RemoteHttpClient.getInstance().remoteCall("events/load", eventsLoadRequest.toString(), new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // Trips are added before lls events, so an exception thrown while parsing lls
                // still delivers the trips already collected.
                List<Event> result = new ArrayList<>();
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JsonElement responseElement = Session.getInstance().getJsonParser().parse(response);
                        if (responseElement != null
                                && responseElement.isJsonObject()
                                && responseElement.getAsJsonObject().has("selector")
                                && responseElement.getAsJsonObject().get("selector").isJsonObject()) {
                            JsonObject selectorElement = responseElement.getAsJsonObject().get("selector").getAsJsonObject();

                            //получаем данные по поездкам
                            if (selectorElement.has("trips") && selectorElement.get("trips").isJsonObject()) {
                                // isShowGaps is true, so each trip is followed by a gap Event
                                // reaching to the next trip's start.
                                result.addAll(extractTripsEvents(selectorElement.get("trips").getAsJsonObject(), timeTo, true));
                            }

                            //получаем данные по ЛЛС
                            if (selectorElement.has("lls") && selectorElement.get("lls").isJsonObject()) {
                                // fixTime is false, so each lls Event is built with the "from"
                                // point for both of its ends.
                                result.addAll(extractLlsEvents(selectorElement.get("lls").getAsJsonObject(), false));
                            }

                        }
                        callbacks.onEventsLoaded(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        //В случае ошибки присылаем клиенту то, что успели собрать.
                        callbacks.onEventsLoaded(result);
                    }
                } else {
                    callbacks.onEventsLoaded(result);
                }
            }

            @Override
            public void onFailure(int code, Throwable error) {
                //В случае не обработки ошибок присылаем клиенту пустой список.
                callbacks.onEventsLoaded(new ArrayList<>());
            }
        });
    }

    /**
     * Builds the selector expression: the fixed alternatives plus one sensors[id] term per
     * required detector, grouped in parentheses. For {5: "odometer", 7: "digital"} the result is
     * "trips|lls|ignition|(sensors[5]|sensors[7])", with the id order following HashMap iteration.
     * An empty map gives only "trips|lls|ignition".
     */
    private static String createExpr(Map<Integer, String> requiredDetectors) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("trips|lls|ignition");
        //В зависимости от имен сенсоров, которые нужно добавить в запрос события, делаем паттерн
        if (requiredDetectors.size() > 0) {
            stringBuilder.append("|(");
        }
        // The entry set is copied into an array so the loop below can tell when it is on the last
        // element.
        Map.Entry[] entries = requiredDetectors.entrySet().toArray(new Map.Entry[requiredDetectors.size()]);

        int i = 0;
        while (i < entries.length) {
            stringBuilder.append(String.format("sensors[%d]", entries[i].getKey()));
            // The pre-increment moves to the next entry and also decides the separator: "|" goes
            // after every term except the last.
            if (++i != entries.length) {
                stringBuilder.append("|");
            }
        }
        if (entries.length > 0) {
            stringBuilder.append(")");
        }
        return stringBuilder.toString();
    }

    /**
     * Timeline variant: asks for trips, lls, sensors and ignition, passes an expression naming the
     * wanted sensor ids, and tags every parsed Event with a timelineState that the grouping
     * methods later use as a key.
     */
    public static void loadTimelineEvents(
            final Context context,
            final Unit unit,
            final long timeFrom,
            final long timeTo,
            final List<ShortEvent> shortEvents,
            final EventsCallbacks callbacks) {
        //подготавливаем данные для запроса
        final JsonObject eventsLoadRequest = new JsonObject();
        eventsLoadRequest.addProperty("itemId", unit.getId());
        eventsLoadRequest.addProperty("ivalType", 4);
        eventsLoadRequest.addProperty("timeFrom", timeFrom);
        eventsLoadRequest.addProperty("timeTo", timeTo);
        eventsLoadRequest.addProperty("measure", MemoryCache.userMeasure);
        eventsLoadRequest.addProperty("lang", Locale.getDefault().getLanguage());

        JsonObject tripsDetectorData = new JsonObject();
        tripsDetectorData.addProperty("type", "trips");
        tripsDetectorData.addProperty("filter1", 0);

        JsonObject llsDetectorData = new JsonObject();
        llsDetectorData.addProperty("type", "lls");
        llsDetectorData.addProperty("filter1", 0);

        JsonObject sensorsDetectorData = new JsonObject();
        sensorsDetectorData.addProperty("type", "sensors");
        sensorsDetectorData.addProperty("filter1", 0);

        JsonObject ignitionDetectorData = new JsonObject();
        ignitionDetectorData.addProperty("type", "ignition");
        ignitionDetectorData.addProperty("filter1", 0);

        JsonArray detectorsArray = new JsonArray();
        detectorsArray.add(tripsDetectorData);
        detectorsArray.add(llsDetectorData);
        detectorsArray.add(sensorsDetectorData);
        detectorsArray.add(ignitionDetectorData);

        eventsLoadRequest.add("detectors", detectorsArray);

        JsonObject selectorData = new JsonObject();

        // The sensor ids come from the shortEvents list the caller passes, so only those sensors
        // appear in the expression.
        selectorData.addProperty("expr", createExpr(getShortEventsIds(shortEvents)));
        // The selector start is sent as 0 rather than timeFrom; only its end uses the caller's
        // timeTo.
        selectorData.addProperty("timeFrom", 0);
        selectorData.addProperty("timeTo", timeTo);
        selectorData.addProperty("detalization", 39);

        eventsLoadRequest.add("selector", selectorData);

        //получаем данные по точкам
        RemoteHttpClient.getInstance().remoteCall("events/load", eventsLoadRequest.toString(), new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // Rebuilt from the same captured shortEvents so the extractors can match the
                // string keys of the sensors and ignition objects against known types.
                Map<Integer, String> shortEventsIds = getShortEventsIds(shortEvents);
                List<Event> result = new ArrayList<>();
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JsonElement responseElement = Session.getInstance().getJsonParser().parse(response);
                        if (responseElement != null
                                && responseElement.isJsonObject()
                                && responseElement.getAsJsonObject().has("selector")
                                && responseElement.getAsJsonObject().get("selector").isJsonObject()) {
                            JsonObject selectorElement = responseElement.getAsJsonObject().get("selector").getAsJsonObject();

                            //получаем данные по поездкам
                            if (selectorElement.has("trips") && selectorElement.get("trips").isJsonObject()) {
                                // Timeline trips get no leading marker and no gap events; each
                                // trip is tagged with timelineState -1.
                                result.addAll(extractTimelineTripsEvents(selectorElement.get("trips").getAsJsonObject(), timeTo));
                            }

                            //получаем данные по ЛЛС
                            if (selectorElement.has("lls") && selectorElement.get("lls").isJsonObject()) {
                                // fixTime is true here, so each lls Event spans from its "from"
                                // point to its "to" point.
                                result.addAll(extractLlsEvents(selectorElement.get("lls").getAsJsonObject(), true));
                            }

                            //получаем данные по датчикам
                            if (selectorElement.has("sensors") && selectorElement.get("sensors").isJsonObject()) {
                                // shortEvents is also passed so the odometer value can be suffixed
                                // with its metric type.
                                result.addAll(extractSensorsEvents(
                                        context,
                                        selectorElement.get("sensors").getAsJsonObject(),
                                        shortEventsIds,
                                        shortEvents));
                            }

                            //получаем данные по зажиганию
                            if (selectorElement.has("ignition") && selectorElement.get("ignition").isJsonObject()) {
                                result.addAll(extractIgnitionEvents(
                                        context,
                                        selectorElement.get("ignition").getAsJsonObject(),
                                        shortEventsIds));
                            }
                        }
                        callbacks.onEventsLoaded(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        //В случае ошибки присылаем клиенту то, что успели собрать.
                        callbacks.onEventsLoaded(result);
                    }
                } else {
                    callbacks.onEventsLoaded(result);
                }
            }

            @Override
            public void onFailure(int code, Throwable error) {
                //В случае не обработки ошибок присылаем клиенту пустой список.
                callbacks.onEventsLoaded(new ArrayList<Event>());
            }
        });
    }


    /**
     * Each key of sensorsObject is read as a sensor id, and its array holds interval objects; only
     * objects with a "format" object become Events. Integer.parseInt on a non-numeric key throws
     * NumberFormatException, which reaches the catch in onSuccess and ends parsing with the events
     * collected so far. Branches run in order: odometer with a summary, then engine operation or
     * counter, then format.value. So an odometer interval without a summary falls through to the
     * later branches.
     */
    private static List<Event> extractSensorsEvents(Context context, JsonObject sensorsObject,
                                             Map<Integer, String> shortEventsIds,
                                             List<ShortEvent> shortEvents) {
        List<Event> events = new ArrayList<>();

        for (Map.Entry<String, JsonElement> entry : sensorsObject.entrySet()) {
            JsonElement sensorObject = entry.getValue();
            if (sensorObject.isJsonArray()) {
                for (int i = 0; i < sensorObject.getAsJsonArray().size(); i++) {
                    JsonElement event = sensorObject.getAsJsonArray().get(i);
                    if (event.isJsonObject()) {
                        if (event.getAsJsonObject().has("format")
                                && event.getAsJsonObject().get("format").isJsonObject()) {
                            Type pointType = new TypeToken<Event.Point>() {}.getType();
                            Event e = new Event(999,
                                    Session.getInstance().getGson().fromJson(event.getAsJsonObject().get("from"), pointType),
                                    Session.getInstance().getGson().fromJson(event.getAsJsonObject().get("to"), pointType));
                            // The numeric sensor id becomes the timelineState, which later groups
                            // this sensor's intervals into their own timeline row.
                            e.timelineState = Integer.parseInt(entry.getKey());

                            // findIdByType returns "" when a type is absent, but "" can never
                            // match here because parseInt("") would already have thrown above.
                            if (entry.getKey().equals(findIdByType(shortEventsIds, "odometer"))
                                    && event.getAsJsonObject().has("summary")) {
                                String metricType = getMetricType(shortEvents, "odometer");
                                // With summary 12.345 and metric "km" this yields "12.35 km";
                                // String.format uses the default locale, so the decimal separator
                                // can differ. If no metric is found the text ends with a trailing
                                // space.
                                e.setFormattedValue(String.format("%.2f %s", event.getAsJsonObject().get("summary").getAsFloat(), metricType));
                            } else if (entry.getKey().equals(findIdByType(shortEventsIds, "engine operation"))
                                    || entry.getKey().equals(findIdByType(shortEventsIds, "counter"))) {
                                // The duration is the absolute difference of the two points' t
                                // values, so reversed endpoints still give a positive length.
                                e.setFormattedValue(TimeUtils.getFormattedDuration(context, Math.abs(e.to.t - e.from.t)));
                            } else if (event.getAsJsonObject().get("format").getAsJsonObject().has("value")) {
                                e.setFormattedValue(event.getAsJsonObject().get("format").getAsJsonObject().get("value").getAsString());
                            }
                            events.add(e);
                        }
                    }
                }
            }
        }
        return events;
    }

    /**
     * Returns the metric of the first ShortEvent whose type matches, or "" when none does; a
     * ShortEvent with a null type throws NullPointerException on equals.
     */
    private static String getMetricType(List<ShortEvent> shortEvents, String type) {
        for (ShortEvent event : shortEvents) {
            if (event.getType().equals(type)) {
                return event.getMetricType();
            }
        }
        return "";
    }

    /**
     * Returns the key as a String so it can be compared with JSON object keys. If several ids
     * share the type, which one is returned depends on HashMap iteration order.
     */
    private static String findIdByType(Map<Integer, String> shortEventsIds, String type) {
        for (Map.Entry<Integer, String> entry : shortEventsIds.entrySet()) {
            if (entry.getValue().equals(type)) {
                return entry.getKey().toString();
            }
        }
        return "";
    }

    /**
     * Each array in tripsObject is deserialised into Events. The first trip of every array adds a
     * leading Event(0) seeded through initPoints with that trip's from point. With isShowGaps
     * true, trips A(from.t=100,to.t=200) and B(300,400) give [marker, A, gap 200→300, B, gap from
     * 400 with no end set]. After each step only the last appended event is checked, and it is
     * dropped when its from.t exceeds timeTo.
     */
    private static List<Event> extractTripsEvents(JsonObject tripsObject, long timeTo, boolean isShowGaps) {
        List<Event> events = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : tripsObject.entrySet()) {
            if (!entry.getValue().isJsonArray()) {
                continue;
            }
            JsonArray eventsArray = entry.getValue().getAsJsonArray();
            Type listType = new TypeToken<List<Event>>() {}.getType();
            List<Event> tripsList = Session.getInstance().getGson().fromJson(eventsArray, listType);
            for (int i = 0; i < tripsList.size(); i++) {
                if (i == 0) {
                    Event e = new Event(0);
                    e.initPoints(tripsList.get(0).from);
                    events.add(e);
                }
                if (isShowGaps) {
                    Event e = new Event(0);
                    e.setFrom(tripsList.get(i).to);
                    // Only the last trip lacks a successor, so its trailing gap gets a from point
                    // but no to point.
                    if (tripsList.size() - 1 > i) {
                        e.setTo(tripsList.get(i + 1).from);
                    }
                    events.add(tripsList.get(i));
                    events.add(e);
                } else {
                    events.add(tripsList.get(i));
                }
                // Because only the tail is inspected, a trip followed by a gap is not removed by
                // this check even if it starts after timeTo.
                if (events.size() > 0) {
                    Event e = events.get(events.size() - 1);
                    if (e.from.t > timeTo) {
                        events.remove(e);
                    }
                }
            }
        }
        return events;
    }

    /**
     * Deserialises every trip array as is and sets timelineState to -1 on each trip, so all trips
     * share one timeline row below the sensor rows.
     */
    private static List<Event> extractTimelineTripsEvents(JsonObject tripsObject, long timeTo) {
        List<Event> events = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : tripsObject.entrySet()) {
            if (!entry.getValue().isJsonArray()) {
                continue;
            }
            JsonArray eventsArray = entry.getValue().getAsJsonArray();
            Type listType = new TypeToken<List<Event>>() {}.getType();
            List<Event> tripsList = Session.getInstance().getGson().fromJson(eventsArray, listType);
            for (int i = 0; i < tripsList.size(); i++) {
                Event e = tripsList.get(i);
                e.timelineState = -1;
                events.add(e);
            }
        }
        return events;
    }

    /**
     * Same shape as extractSensorsEvents but without the odometer branch. The key is again parsed
     * as an int id, so a non-numeric key throws into the onSuccess catch. Engine operation and
     * counter intervals show their duration; any other interval shows format.value when present,
     * otherwise it has no formatted value.
     */
    private static List<Event> extractIgnitionEvents(Context context, JsonObject sensorsObject, Map<Integer, String> shortEventsIds) {
        List<Event> events = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : sensorsObject.entrySet()) {
            JsonElement sensorObject = entry.getValue();
            if (sensorObject.isJsonArray()) {
                for (int i = 0; i < sensorObject.getAsJsonArray().size(); i++) {
                    JsonElement event = sensorObject.getAsJsonArray().get(i);
                    if (event.isJsonObject()) {
                        if (event.getAsJsonObject().has("format")
                                && event.getAsJsonObject().get("format").isJsonObject()) {
                            Type pointType = new TypeToken<Event.Point>() {}.getType();
                            Event e = new Event(999,
                                    Session.getInstance().getGson().fromJson(event.getAsJsonObject().get("from"), pointType),
                                    Session.getInstance().getGson().fromJson(event.getAsJsonObject().get("to"), pointType));
                            e.timelineState = Integer.parseInt(entry.getKey());

                            if (entry.getKey().equals(findIdByType(shortEventsIds, "engine operation"))
                                    || entry.getKey().equals(findIdByType(shortEventsIds, "counter"))) {
                                e.setFormattedValue(TimeUtils.getFormattedDuration(context, Math.abs(e.to.t - e.from.t)));
                            } else if (event.getAsJsonObject().get("format").getAsJsonObject().has("value")) {
                                e.setFormattedValue(event.getAsJsonObject().get("format").getAsJsonObject().get("value").getAsString());
                            }
                            events.add(e);
                        }
                    }
                }
            }
        }
        return events;
    }

    /**
     * Keeps only items whose "filled" is a primitive and whose "format" is an object. filled >= 0
     * (0 included) marks a fill, tagged -2 and described by format.filled; a negative value marks
     * a theft, tagged -3 and described by format.theft. For example, filled = -12.5 gives a theft
     * with state -3. A missing description key leaves the description "".
     */
    private static List<Event> extractLlsEvents(JsonObject llsObject, boolean fixTime) {
        List<Event> events = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : llsObject.entrySet()) {
            JsonElement llsElement = entry.getValue();
            if (llsElement.isJsonArray()) {
                for (int i = 0; i < llsElement.getAsJsonArray().size(); i++) {
                    JsonElement lls = llsElement.getAsJsonArray().get(i);
                    if (lls.isJsonObject()) {
                        if (lls.getAsJsonObject().has("filled")
                                && lls.getAsJsonObject().get("filled").isJsonPrimitive()
                                && lls.getAsJsonObject().has("format")
                                && lls.getAsJsonObject().get("format").isJsonObject()) {
                            Type pointType = new TypeToken<Event.Point>() {}.getType();
                            // getAsDouble on a non-numeric primitive such as a text string throws
                            // NumberFormatException, which ends parsing in the onSuccess catch.
                            boolean filled = lls.getAsJsonObject().get("filled").getAsDouble() >= 0.0;
                            String description = "";
                            if (filled && lls.getAsJsonObject().get("format").getAsJsonObject().has("filled")) {
                                description = lls.getAsJsonObject().get("format").getAsJsonObject().get("filled").getAsString();
                            } else if (!filled && lls.getAsJsonObject().get("format").getAsJsonObject().has("theft")) {
                                description = lls.getAsJsonObject().get("format").getAsJsonObject().get("theft").getAsString();
                            }
                            Event e = new Event(4,
                                    Session.getInstance().getGson().fromJson(lls.getAsJsonObject().get("from"), pointType),
                                    Session.getInstance().getGson().fromJson(lls.getAsJsonObject().get(fixTime ? "to" : "from"), pointType),
                                    description, filled);
                            e.timelineState = filled ? -2 : -3;
                            // timeDiff is copied only when present; otherwise the Event keeps
                            // whatever default it already holds.
                            if (lls.getAsJsonObject().has("timeDiff")) {
                                e.timeDiff = lls.getAsJsonObject().get("timeDiff").getAsLong();
                            }
                            events.add(e);
                        }
                    }
                }
            }
        }
        return events;
    }

    /**
     * Uses 17 dip for the main tokens and 10 dip for the secondary ones.
     */
    public static Spanned getFormattedEventTime(long time, DateFormat dateFormat, int secondarySpanColor) {
        return getFormattedEventTime(time, dateFormat, secondarySpanColor, 17, 10);
    }

    /**
     * Formats the Calendar from DateTime.userTime(time) and splits it on single spaces. Even-index
     * tokens get mainSpanSize; odd-index tokens get secondarySpanSize and secondarySpanColor. A
     * space is inserted only before even tokens, so "12:30 PM" renders as "12:30" followed
     * directly by a small coloured "PM". Double spaces create empty tokens, which shift which
     * words count as even or odd.
     */
    public static Spanned getFormattedEventTime(long time, DateFormat dateFormat, int secondarySpanColor,
                                            int mainSpanSize, int secondarySpanSize) {
        String deviceTimeStr = dateFormat.format(DateTime.userTime(time).getTime());
        String[] timeStr = deviceTimeStr.trim().split(" ");
        SpannableStringBuilder resultTimeFormattedStr = new SpannableStringBuilder();
        for (int i = 0; i < timeStr.length; i++) {
            if (i % 2 == 0) {
                SpannableString formattedStr = new SpannableString(timeStr[i].trim());
                if (i != 0) {
                    resultTimeFormattedStr.append(" ");
                }
                // Sizes are in dip because the second AbsoluteSizeSpan argument is true.
                formattedStr.setSpan(new AbsoluteSizeSpan(mainSpanSize, true), 0, formattedStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                resultTimeFormattedStr.append(formattedStr);
            } else {
                SpannableString formattedStr = new SpannableString(timeStr[i].trim());
                formattedStr.setSpan(new AbsoluteSizeSpan(secondarySpanSize, true), 0, formattedStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                formattedStr.setSpan(new ForegroundColorSpan(secondarySpanColor), 0, formattedStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                resultTimeFormattedStr.append(formattedStr);
            }
        }
        return resultTimeFormattedStr;
    }

    /**
     * Same alternating layout as getFormattedEventTime, with the text from
     * TimeUtils.getFormattedEventDate and fixed 17 and 10 dip sizes.
     */
    public static Spanned getFormattedEventDate(long time, int secondarySpanColor) {
        String deviceDateStr = TimeUtils.getFormattedEventDate(time);
        String[] dateStr = deviceDateStr.trim().split(" ");
        SpannableStringBuilder resultDateFormattedStr = new SpannableStringBuilder();
        for (int i = 0; i < dateStr.length; i++) {
            if (i % 2 == 0) {
                SpannableString formattedStr = new SpannableString(dateStr[i].trim());
                if (i != 0) {
                    resultDateFormattedStr.append(" ");
                }
                formattedStr.setSpan(new AbsoluteSizeSpan(17, true), 0, formattedStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                resultDateFormattedStr.append(formattedStr);
            } else {
                SpannableString formattedStr = new SpannableString(dateStr[i].trim());
                formattedStr.setSpan(new AbsoluteSizeSpan(10, true), 0, formattedStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                formattedStr.setSpan(new ForegroundColorSpan(secondarySpanColor), 0, formattedStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                resultDateFormattedStr.append(formattedStr);
            }
        }
        return resultDateFormattedStr;
    }

    /**
     * Unlike the time and date variants, the string is not trimmed before splitting, so a leading
     * space makes an empty first token and swaps the styling of every word. "2 h 15 min" gives
     * tokens [2, h, 15, min] and renders as "2h 15min", with "h" and "min" small and coloured.
     */
    public static Spanned getFormattedEventDuration(long duration, String[] values, int secondarySpanColor) {
        String deviceDurStr = TimeUtils.getFormattedDuration(values, duration);
        String[] durationStr = deviceDurStr.split(" ");
        SpannableStringBuilder resultDurStr = new SpannableStringBuilder();
        for (int i = 0; i < durationStr.length; i++) {
            if (i % 2 == 0) {
                SpannableString formattedStr = new SpannableString(durationStr[i].trim());
                if (i != 0) {
                    resultDurStr.append(" ");
                }
                formattedStr.setSpan(new AbsoluteSizeSpan(17, true), 0, formattedStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                resultDurStr.append(formattedStr);
            } else {
                SpannableString formattedStr = new SpannableString(durationStr[i].trim());
                formattedStr.setSpan(new AbsoluteSizeSpan(10, true), 0, formattedStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                formattedStr.setSpan(new ForegroundColorSpan(secondarySpanColor), 0, formattedStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                resultDurStr.append(formattedStr);
            }
        }
        return resultDurStr;
    }

    /**
     * "60 km/h" becomes a large "60" followed directly by a small coloured "km/h". A null speed
     * throws NullPointerException on split.
     */
    public static Spanned getFormattedEventSpeed(String speed, int secondarySpanColor) {
        String[] speedStr = speed.split(" ");
        SpannableStringBuilder resultSpeedStr = new SpannableStringBuilder();
        for (int i = 0; i < speedStr.length; i++) {
            if (i % 2 == 0) {
                SpannableString formattedStr = new SpannableString(speedStr[i].trim());
                if (i != 0) {
                    resultSpeedStr.append(" ");
                }
                formattedStr.setSpan(new AbsoluteSizeSpan(17, true), 0, formattedStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                resultSpeedStr.append(formattedStr);
            } else {
                SpannableString formattedStr = new SpannableString(speedStr[i].trim());
                formattedStr.setSpan(new AbsoluteSizeSpan(10, true), 0, formattedStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                formattedStr.setSpan(new ForegroundColorSpan(secondarySpanColor), 0, formattedStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                resultSpeedStr.append(formattedStr);
            }
        }
        return resultSpeedStr;
    }

    /**
     * Same rule as speed: "12.5 km" renders as "12.5" large with "km" small and coloured, and no
     * space between them.
     */
    public static Spanned getFormattedEventDistance(String distance, int secondarySpanColor) {
        String[] distanceStr = distance.split(" ");
        SpannableStringBuilder resultDistanceStr = new SpannableStringBuilder();
        for (int i = 0; i < distanceStr.length; i++) {
            if (i % 2 == 0) {
                SpannableString formattedStr = new SpannableString(distanceStr[i].trim());
                if (i != 0) {
                    resultDistanceStr.append(" ");
                }
                formattedStr.setSpan(new AbsoluteSizeSpan(17, true), 0, formattedStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                resultDistanceStr.append(formattedStr);
            } else {
                SpannableString formattedStr = new SpannableString(distanceStr[i].trim());
                formattedStr.setSpan(new AbsoluteSizeSpan(10, true), 0, formattedStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                formattedStr.setSpan(new ForegroundColorSpan(secondarySpanColor), 0, formattedStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                resultDistanceStr.append(formattedStr);
            }
        }
        return resultDistanceStr;
    }

    /**
     * Any description is treated as alternating main and secondary words: "a b c" renders as "ab
     * c", with "b" small and coloured.
     */
    public static Spanned getFormattedEventLls(String description, int secondarySpanColor) {
        String[] descStr = description.split(" ");
        SpannableStringBuilder resultDescStr = new SpannableStringBuilder();
        for (int i = 0; i < descStr.length; i++) {
            if (i % 2 == 0) {
                SpannableString formattedStr = new SpannableString(descStr[i].trim());
                if (i != 0) {
                    resultDescStr.append(" ");
                }
                formattedStr.setSpan(new AbsoluteSizeSpan(17, true), 0, formattedStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                resultDescStr.append(formattedStr);
            } else {
                SpannableString formattedStr = new SpannableString(descStr[i].trim());
                formattedStr.setSpan(new AbsoluteSizeSpan(10, true), 0, formattedStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                formattedStr.setSpan(new ForegroundColorSpan(secondarySpanColor), 0, formattedStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                resultDescStr.append(formattedStr);
            }
        }
        return resultDescStr;
    }

    /**
     * Replaces each value in place with its regrouped bars: the list is split by timelineState,
     * with each day clipped by toStatePairs starting at the current timeFrom, then merged without
     * sorting. After each entry timeFrom moves back by DAY, so with timeFrom = D the second entry
     * uses D - 86,400,000. Entries are therefore treated as consecutive earlier days in the map's
     * iteration order. The timeTo argument lands in group's dayMills slot and so serves as the
     * merge gap.
     */
    public static void regroupEvents(Map<Integer, List<PairTime>> stateEvents, long timeFrom, long timeTo) {
        for (Map.Entry<Integer, List<PairTime>> entry : stateEvents.entrySet()) {
                entry.setValue(group(toStatePairs(entry.getValue(), timeFrom),
                                timeFrom,
                                timeTo,
                                false)
                );
            timeFrom = timeFrom - DAY;
        }
    }

    /**
     * Buckets in a TreeMap, so states come out in ascending order (-3, -2, -1, then sensor ids).
     * Each Event of each input pair becomes its own one-event PairTime whose ends, multiplied by
     * 1000, are clipped to [mills, end of that day]. A pair with an empty events list throws
     * IndexOutOfBoundsException.
     */
    private static Map<Integer, List<PairTime>> toStatePairs(List<PairTime> pairs, long mills) {
        Map<Integer, List<PairTime>> groupedByState = new TreeMap<>();
        // The day end is computed once from mills, so every event is clipped against the same day.
        long endOfTheDay = TimeUtils.getEndOfDayMills(mills);
        for (PairTime pairTime : pairs) {
            int key = pairTime.events.get(0).timelineState;
            if (!groupedByState.containsKey(key)) {
                groupedByState.put(key, new ArrayList<PairTime>());
            }
            List<PairTime> pairTimeList = groupedByState.get(key);
            for (Event event : pairTime.events) {
                List<Event> tmp = new ArrayList<>();
                tmp.add(event);
                long pairFrom = event.from.t * 1000L;
                if (pairFrom < mills) {
                    pairFrom = mills;
                }
                long pairTo = event.to.t * 1000L;
                if (pairTo > endOfTheDay) {
                    pairTo = endOfTheDay;
                }
                PairTime pair = new PairTime(pairFrom, pairTo, tmp);
                pairTimeList.add(pair);
            }
        }
        return groupedByState;
    }

    /**
     * Makes one PairTime per event within the range, buckets them by timelineState, then sorts
     * each bucket and merges neighbours whose gap is at most dayMills.
     */
    public static List<PairTime> generateTimelineItems(List<Event> eventsList, long timeFrom, long timeTo, long dayMills) {
        List<PairTime> pairTimeList = generateUngroupedItems(eventsList, timeFrom, timeTo);
        return groupPairTimeByTime(pairTimeList, timeFrom, dayMills);
    }

    private static List<PairTime> groupPairTimeByTime(List<PairTime> pairTimeList, long timeFrom, long dayMills) {
        Map<Integer, List<PairTime>> groupedByEvent = groupPairsByEventState(pairTimeList);
        return group(groupedByEvent, timeFrom, dayMills, true);
    }

    /**
     * For each state list: optionally sort by start, drop pairs starting before the start of
     * timeFrom's day, then merge runs. With dayMills = 60,000, the pairs [0–10,000],
     * [50,000–80,000] and [200,000–210,000] give [0–80,000] (gap 40,000) and [200,000–210,000]
     * (gap 120,000). A merged bar keeps only the first Event of each source pair. The removals
     * change the lists held in groupedByEvent.
     */
    private static List<PairTime> group(Map<Integer, List<PairTime>> groupedByEvent, long timeFrom, long dayMills, boolean sort) {
        List<PairTime> result = new ArrayList<>();
        for (Map.Entry<Integer, List<PairTime>> entry : groupedByEvent.entrySet()) {
            final List<PairTime> list = entry.getValue();
            if (sort) {
                sortPairsByStartTime(list);
            }
            if (!list.isEmpty()) {
                Iterator<PairTime> iterator = list.iterator();
                while (iterator.hasNext()) {
                    PairTime pair = iterator.next();
                    // The cutoff depends only on timeFrom, so it is the same on every pass of this
                    // loop.
                    long startOfDay = TimeUtils.getStartOfDaySeconds(timeFrom / 1000) * 1000;
                    if (pair.start < startOfDay) {
                        iterator.remove();
                    }
                }
            }
            if (list.isEmpty()) {
                continue;
            }

            List<Event> eventList = new ArrayList<>();
            // When sort is false, as from regroupEvents, runs are merged in the list's existing
            // order.
            if (list.size() > 1) {
                eventList.add(list.get(0).events.get(0));
                long start = list.get(0).start;
                long end = list.get(0).end;
                for (int i = 1; i < list.size(); i++) {
                    PairTime current = list.get(i);
                    // pairs separated by no more than dayMills are merged into one
                    if (current.start - end <= dayMills) {
                        eventList.add(current.events.get(0));
                        // A pair that finishes before the current end joins the run but leaves the
                        // end unchanged.
                        if (current.end > end) {
                            end = current.end;
                        }
                    } else {
                        // The gap is too large, so the current run is closed as a bar and a new
                        // run starts from this pair.
                        long[] resultTime = correctTimeIfNeeded(start, end, TimeUtils.getStartOfDay(new Date(start)).getTime(), dayMills);
                        PairTime pairTime = new PairTime(resultTime[0], resultTime[1], eventList);
                        result.add(pairTime);
                        start = current.start;
                        end = current.end;
                        eventList = new ArrayList<>();
                        eventList.add(current.events.get(0));
                    }
                }
                // Closes the final run, which the loop never emits itself.
                long[] resultTime = correctTimeIfNeeded(start, end, TimeUtils.getStartOfDay(new Date(start)).getTime(), dayMills);
                PairTime pairTime = new PairTime(resultTime[0], resultTime[1], eventList);
                result.add(pairTime);
            } else {
                // A lone pair keeps its full events list instead of just its first Event.
                PairTime current = list.get(0);
                long[] resultTime = correctTimeIfNeeded(current.start, current.end, TimeUtils.getStartOfDay(new Date(current.start)).getTime(), dayMills);
                PairTime pairTime = new PairTime(resultTime[0], resultTime[1], current.events);
                result.add(pairTime);
            }
        }

        return result;
    }

    /**
     * Returns start and end unchanged; startOfTheDay and dayMills do not affect the result.
     */
    private static long[] correctTimeIfNeeded(long start, long end, long startOfTheDay, long dayMills) {
        return new long[] {start, end};
    }

    /**
     * Collections.sort is stable, so pairs with equal starts keep their relative order.
     */
    private static void sortPairsByStartTime(List<PairTime> list) {
        Collections.sort(list, new Comparator<PairTime>() {
            @Override
            public int compare(PairTime lhs, PairTime rhs) {
                return Long.compare(lhs.start, rhs.start);
            }
        });
    }

    /**
     * Uses a HashMap, so the order of states in group's output is not defined, unlike the TreeMap
     * in toStatePairs.
     */
    private static Map<Integer, List<PairTime>> groupPairsByEventState(List<PairTime> pairTimeList) {
        Map<Integer, List<PairTime>> result = new HashMap<>();
        for (PairTime p : pairTimeList) {
            int key = p.events.get(0).timelineState;
            if (!result.containsKey(key)) {
                result.put(key, new ArrayList<PairTime>());
            }
            result.get(key).add(p);
        }
        return result;
    }

    /**
     * Finds the distinct day starts, sorts them ascending, and returns one list of pairs per day,
     * keyed by each pair's start.
     */
    private static List<List<PairTime>> groupPairTimeByDays(List<PairTime> pairTimeList) {
        List<List<PairTime>> result = new ArrayList<>();

        List<Long> daysList = findDays(pairTimeList);
        Collections.sort(daysList);

        for (int i = 0; i < daysList.size(); i++) {
            long day = daysList.get(i);
            List<PairTime> list = getTimePairsByDay(pairTimeList, day, i);
            result.add(list);
        }

        return result;
    }

    /**
     * The window is half-open: for day D a pair starting at D + 86,399,999 is included and one at
     * D + 86,400,000 is not. Pairs are assigned by start only, so a pair running into the next day
     * stays in its start day's list.
     */
    private static List<PairTime> getTimePairsByDay(List<PairTime> pairTimeList, long day, int index) {
        long start = day;
        long end = day + DAY;
        List<PairTime> result = new ArrayList<>();
        for (PairTime pairTime : pairTimeList) {
            if (pairTime.start >= start && pairTime.start < end) {
                result.add(pairTime);
            }
        }

        return result;
    }

    /**
     * Sets each pair's start to hour 0, minute 0 and second 0 in the device's default time zone.
     * Values are kept in first-seen order, so the caller sorts them.
     */
    private static List<Long> findDays(List<PairTime> pairTimeList) {
        List<Long> result = new ArrayList<>();

        for (PairTime pairTime : pairTimeList) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(pairTime.start);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            long l = calendar.getTimeInMillis();
            if (!result.contains(l)) result.add(calendar.getTimeInMillis());
        }

        return result;
    }

    /**
     * Skips events that end before timeFrom. An event whose ends fall on different days, per
     * getDaysBetween, has its start clipped up to timeFrom and its end clipped down to timeTo. For
     * example, 23:00–01:00 with timeFrom at that midnight starts at timeFrom. A same-day event is
     * not clipped here; group later drops bars starting before timeFrom's day.
     */
    private static List<PairTime> generateUngroupedItems(List<Event> eventsList, long timeFrom, long timeTo) {
        List<PairTime> result = new ArrayList<>();

        List<Event> tmp;
        for (Event event : eventsList) {
            if (event.to.t * 1000 < timeFrom) continue;
            int dayDiff = getDaysBetween(new Date(event.from.t * 1000), new Date(event.to.t * 1000));
            tmp = new ArrayList<>();
            if (dayDiff != 0) {
                long startMills = (event.from.t < (timeFrom / 1000)) ? timeFrom : (event.from.t * 1000);
                long endMills = (event.to.t > (timeTo / 1000)) ? timeTo : (event.to.t * 1000);
                tmp.add(event);
                PairTime pairTime = new PairTime(startMills, endMills, tmp);
                result.add(pairTime);
            } else {
                tmp.add(event);
                PairTime pairTime = new PairTime(event.from.t * 1000, event.to.t * 1000, tmp);
                result.add(pairTime);
            }
        }

        return result;
    }

    /**
     * Builds size + 1 PairTimes, each wrapping the same Event in its own one-element list. Index 0
     * covers the first day, index size covers the last day, and the indices between cover midnight
     * of each intermediate day. With size 0 only the index-0 branch runs, because i == 0 is tested
     * before i == size.
     */
    private static List<PairTime> getSeveralPairTimes(Event event, int size) {
        List<PairTime> result = new ArrayList<>();

        for (int i = 0; i <= size; i++) {
            if (i == 0) {
                Calendar before = Calendar.getInstance();
                before.setTime(new Date(event.from.t * 1000L));
                before.set(Calendar.HOUR_OF_DAY, 23);
                before.set(Calendar.MINUTE, 59);
                before.set(Calendar.SECOND, 59);

                List<Event> tmp = new ArrayList<>();
                tmp.add(event);
                result.add(new PairTime(event.from.t, before.getTimeInMillis(), tmp));
            } else if (i == size) {

                Calendar before = Calendar.getInstance();
                before.setTime(new Date(event.to.t * 1000L));
                before.set(Calendar.HOUR_OF_DAY, 0);
                before.set(Calendar.MINUTE, 0);
                before.set(Calendar.SECOND, 0);

                List<Event> tmp = new ArrayList<>();
                tmp.add(event);
                result.add(new PairTime(before.getTimeInMillis(), event.to.t, tmp));

            } else {
                Calendar before = Calendar.getInstance();
                before.setTime(new Date(event.from.t * 1000L));
                before.set(Calendar.DAY_OF_MONTH, before.get(Calendar.DAY_OF_MONTH) + i);
                before.set(Calendar.HOUR_OF_DAY, 0);
                before.set(Calendar.MINUTE, 0);
                before.set(Calendar.SECOND, 0);

                Calendar after = Calendar.getInstance();
                after.setTime(new Date(event.from.t * 1000L));
                after.set(Calendar.HOUR_OF_DAY, 23);
                after.set(Calendar.MINUTE, 59);
                after.set(Calendar.SECOND, 59);

                List<Event> tmp = new ArrayList<>();
                tmp.add(event);
                result.add(new PairTime(before.getTimeInMillis(), after.getTimeInMillis(), tmp));
            }

        }

        return result;
    }

    // Получаем количество дней между двумя датами
    private static int getDaysBetween(Date parseFrom, Date parseTo) {
        try {
            Calendar calendarFrom = new GregorianCalendar(DateTime.getSimpleTimeZone());
            Calendar calendarTo = new GregorianCalendar(DateTime.getSimpleTimeZone());

            // Both dates are formatted as ddMMyyyy in DateTime's time zone and parsed back, which
            // drops the time of day. The millisecond difference is then divided by DAY and
            // truncated, so 23:50 to 00:10 the next day gives 1. A ParseException yields 0, which
            // callers read as "same day".
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyyyy");
            simpleDateFormat.setTimeZone(DateTime.getSimpleTimeZone());

            String fromDate = simpleDateFormat.format(parseFrom);
            String toDate = simpleDateFormat.format(parseTo);

            calendarFrom.setTime(simpleDateFormat.parse(fromDate));
            calendarTo.setTime(simpleDateFormat.parse(toDate));

            return (int) ((calendarTo.getTimeInMillis() - calendarFrom.getTimeInMillis()) / DAY);
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Parses each string as JSON and keeps only objects having all of the id, n, t and m keys.
     * These go to the ShortEvent constructor in that order, with id as an int and the rest as
     * strings; other items are skipped. A null collection yields an empty list.
     */
    public static List<ShortEvent> getEventsNames(Collection<String> list) {
        List<ShortEvent> result = new ArrayList<>();

        if (list != null) {
            for (String item : list) {
                JsonElement itemJson = Session.getInstance().getJsonParser().parse(item);
                if (itemJson.isJsonObject()) {
                    JsonObject itemJsonObject = itemJson.getAsJsonObject();
                    // getAsInt on a non-numeric id throws NumberFormatException, which is not
                    // caught here and ends the whole call.
                    if (itemJsonObject.has("id") && itemJsonObject.has("n") && itemJsonObject.has("t") && itemJsonObject.has("m")) {
                        result.add(new ShortEvent(itemJsonObject.get("id").getAsInt(),
                                itemJsonObject.get("n").getAsString(),
                                itemJsonObject.get("t").getAsString(),
                                itemJsonObject.get("m").getAsString()));
                    }
                }
            }
        }

        return result;
    }

}
