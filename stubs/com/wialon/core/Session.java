// Stand-in for the tracking server SDK's session: login state, the registry of subscribed items,
// searches, pass-through server calls and the event-poll loop that applies item changes and fires
// the item and session events. Callbacks and events arrive on SDK worker threads.
package com.wialon.core;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wialon.extra.SearchSpec;
import com.wialon.extra.UpdateSpec;
import com.wialon.item.Item;
import com.wialon.item.User;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.remote.handlers.SearchResponseHandler;
import com.wialon.render.Renderer;
import com.wialon.util.DateTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Session {
    public enum events { invalidSession, serverUpdated }

    public enum GisType { RENDER }

    private static final Session sInstance = new Session();

    private final JsonParser mJsonParser = new JsonParser();
    private final Gson mGson = new Gson();
    private final Map<Long, Item> mItems = new ConcurrentHashMap<>();
    private final Listeners mListeners = new Listeners();
    private final ScheduledExecutorService mPoller = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "sdk-poll");
        t.setDaemon(true);
        return t;
    });
    private ScheduledFuture<?> mPollTask;
    private int mPollInterval = 10000;

    private volatile String mBaseUrl;
    private volatile String mId;
    private volatile User mCurrUser;
    private volatile long mServerTime;
    private volatile boolean mSessionLost;
    private String mAjaxVersion;
    private String mGisUrl;
    private JsonObject mFeatures;
    private boolean mInternalGis;
    private Renderer mRenderer;
    private MessagesLoader mMessagesLoader;

    public static Session getInstance() {
        return sInstance;
    }

    public void initSession(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public boolean isInitialized() {
        return mBaseUrl != null;
    }

    public void loginToken(String token, String appName, String appId, ResponseHandler h) {
        JsonObject p = new JsonObject();
        p.addProperty("token", token);
        p.addProperty("appName", appName);
        p.addProperty("appId", appId);
        login("token/login", p, h);
    }

    public void loginAuthHash(String authHash, ResponseHandler h) {
        JsonObject p = new JsonObject();
        p.addProperty("authHash", authHash);
        login("core/use_auth_hash", p, h);
    }

    private void login(String svc, JsonObject params, ResponseHandler h) {
        call(svc, params, new ResponseHandler(h) {
            @Override
            public void onSuccess(String response) {
                JsonObject r = JsonParser.parseString(response).getAsJsonObject();
                mItems.clear();
                mCurrUser = (User) Item.create(r.getAsJsonObject("user"));
                mServerTime = r.get("tm").getAsLong();
                mAjaxVersion = r.get("version").getAsString();
                mGisUrl = r.get("gisUrl").getAsString();
                mFeatures = r.getAsJsonObject("features");
                DateTime.setTimezoneOffset(r.get("tz").getAsInt());
                mRenderer = new Renderer();
                mMessagesLoader = new MessagesLoader();
                mSessionLost = false;
                mId = r.get("sid").getAsString();
                schedulePoll();
                super.onSuccess(response);
            }
        });
    }

    public void logout(ResponseHandler h) {
        call("core/logout", new JsonObject(), h);
        mId = null;
        schedulePoll();
        mCurrUser = null;
        mItems.clear();
        mRenderer = null;
        mMessagesLoader = null;
    }

    /** Called by the HTTP client when the server answers error 1 to a call made with sid. */
    public void sessionLost(String sid) {
        if (sid == null || !sid.equals(mId) || mSessionLost) {
            return;
        }
        mSessionLost = true;
        schedulePoll();
        mListeners.fire(events.invalidSession, this, null, null);
    }

    public String getId() {
        return mId;
    }

    public User getCurrUser() {
        return mCurrUser;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public String getAjaxVersion() {
        return mAjaxVersion;
    }

    public String getBaseGisUrl(GisType type) {
        return mGisUrl != null ? mGisUrl : mBaseUrl;
    }

    public boolean isInternalGis() {
        return mInternalGis;
    }

    public void setInternalGis(boolean internalGis) {
        mInternalGis = internalGis;
    }

    public long getServerTime() {
        return mServerTime;
    }

    public JsonParser getJsonParser() {
        return mJsonParser;
    }

    public Gson getGson() {
        return mGson;
    }

    public Item getItem(long id) {
        return mItems.get(id);
    }

    public <T extends Item> Collection<T> getItems(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Item item : mItems.values()) {
            if (type.isInstance(item)) {
                result.add(type.cast(item));
            }
        }
        return result;
    }

    public void addListener(EventHandler h, Enum... events) {
        mListeners.add(h, events);
    }

    public void removeListener(EventHandler h, Enum... events) {
        mListeners.remove(h, events);
    }

    /** Mode 1 adds flags, mode 2 removes them; the registry is updated before h hears of it. */
    public void updateDataFlags(UpdateSpec[] specs, ResponseHandler h) {
        JsonObject p = new JsonObject();
        p.add("spec", mGson.toJsonTree(specs));
        call("core/update_data_flags", p, new ResponseHandler(h) {
            @Override
            public void onSuccess(String response) {
                for (JsonElement e : JsonParser.parseString(response).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    long id = o.get("id").getAsLong();
                    if (o.get("f").getAsLong() == 0) {
                        mItems.remove(id);
                        continue;
                    }
                    JsonObject d = o.getAsJsonObject("d");
                    Item item = mItems.get(id);
                    User user = mCurrUser;
                    if (item == null && user != null && user.getId() == id) {
                        item = user;
                    }
                    if (item == null) {
                        mItems.put(id, Item.create(d));
                    } else {
                        mItems.put(id, item);
                        item.update(d);
                    }
                }
                super.onSuccess(response);
            }
        });
    }

    /** Found items are new objects that are not added to the registry. */
    public void searchItems(SearchSpec spec, int force, long flags, int from, int to, final SearchResponseHandler h) {
        JsonObject p = new JsonObject();
        p.add("spec", mGson.toJsonTree(spec));
        p.addProperty("force", force);
        p.addProperty("flags", flags);
        p.addProperty("from", from);
        p.addProperty("to", to);
        call("core/search_items", p, new ResponseHandler(h) {
            @Override
            public void onSuccess(String response) {
                JsonArray arr = JsonParser.parseString(response).getAsJsonObject().getAsJsonArray("items");
                Item[] items = new Item[arr.size()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = Item.create(arr.get(i).getAsJsonObject());
                }
                h.onSuccessSearch(items);
            }
        });
    }

    public void searchItem(long id, long flags, final SearchResponseHandler h) {
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("flags", flags);
        call("core/search_item", p, new ResponseHandler(h) {
            @Override
            public void onSuccess(String response) {
                h.onSuccessSearch(Item.create(JsonParser.parseString(response).getAsJsonObject().getAsJsonObject("item")));
            }
        });
    }

    public int checkFeature(String name) {
        JsonObject features = mFeatures;
        return features != null && features.has(name) ? features.get(name).getAsInt() : 0;
    }

    public Renderer getRenderer() {
        return mRenderer;
    }

    public MessagesLoader getMessagesLoader() {
        return mMessagesLoader;
    }

    public void setEvtPollInterval(int ms) {
        mPollInterval = ms;
        schedulePoll();
    }

    public void getHwTypes(String filterType, Long[] filterValue, String extra, ResponseHandler h) {
        JsonObject p = new JsonObject();
        p.addProperty("filterType", filterType);
        p.add("filterValue", mGson.toJsonTree(filterValue));
        p.addProperty("extra", extra);
        call("core/get_hw_types", p, h);
    }

    public void getHwCommands(long unitId, String lang, ResponseHandler h) {
        JsonObject p = new JsonObject();
        p.addProperty("unitId", unitId);
        p.addProperty("lang", lang);
        call("core/get_hw_cmds", p, h);
    }

    public void getUnitDrivers(long unitId, ResponseHandler h) {
        JsonObject p = new JsonObject();
        p.addProperty("unitId", unitId);
        call("resource/get_unit_drivers", p, h);
    }

    public void getUnitTrailers(long unitId, ResponseHandler h) {
        JsonObject p = new JsonObject();
        p.addProperty("unitId", unitId);
        call("resource/get_unit_trailers", p, h);
    }

    public void createLocatorToken(String paramsJson, ResponseHandler h) {
        RemoteHttpClient.getInstance().remoteCall("token/update", paramsJson, h);
    }

    /** Hands the bare hash text to h. */
    public void createAuthHash(ResponseHandler h) {
        call("core/create_auth_hash", new JsonObject(), new ResponseHandler(h) {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(JsonParser.parseString(response).getAsJsonObject().get("authHash").getAsString());
            }
        });
    }

    public void updateToken(String callMode, String token, ResponseHandler h) {
        JsonObject p = new JsonObject();
        p.addProperty("callMode", callMode);
        p.addProperty("h", token);
        call("token/update", p, h);
    }

    private static void call(String svc, JsonObject params, ResponseHandler h) {
        RemoteHttpClient.getInstance().remoteCall(svc, params, h);
    }

    /** (Re)arms the poll at the current interval while logged in, or stops it. */
    private synchronized void schedulePoll() {
        if (mPollTask != null) {
            mPollTask.cancel(false);
        }
        mPollTask = mId != null && !mSessionLost
                ? mPoller.schedule(this::poll, mPollInterval, TimeUnit.MILLISECONDS) : null;
    }

    private void poll() {
        final String sid = mId;
        if (sid == null) {
            return;
        }
        call("core/poll", new JsonObject(), new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (!sid.equals(mId)) {
                    return;
                }
                try {
                    JsonObject r = JsonParser.parseString(response).getAsJsonObject();
                    mServerTime = r.get("tm").getAsLong();
                    for (JsonElement e : r.getAsJsonArray("events")) {
                        JsonObject o = e.getAsJsonObject();
                        Item item = mItems.get(o.get("id").getAsLong());
                        if (item == null) {
                            continue;
                        }
                        if (o.get("d").isJsonNull()) {
                            mItems.remove(item.getId());
                            item.fireDeleted();
                        } else {
                            item.update(o.getAsJsonObject("d"));
                        }
                    }
                    mListeners.fire(events.serverUpdated, Session.this, null, null);
                } finally {
                    schedulePoll();
                }
            }

            @Override
            public void onFailure(int errorCode, Throwable throwableError) {
                if (sid.equals(mId)) {
                    schedulePoll();
                }
            }
        });
    }
}
