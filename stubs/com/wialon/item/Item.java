// Stand-in for the tracking server SDK's item base class: id, name, icon, custom properties and
// listeners, filled from the server's item JSON by one parser (create/update) that fires the
// matching events.
package com.wialon.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wialon.core.EventHandler;
import com.wialon.core.Listeners;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Item {
    public enum events { changeName, changeCustomProperty, itemDeleted, updateCustomField, updateAdminField }

    public enum dataFlag {
        base(1), customProps(1 << 1), image(1 << 2), customFields(1 << 3), adminFields(1 << 4);

        private final long mValue;

        dataFlag(long value) {
            mValue = value;
        }

        public long getValue() {
            return mValue;
        }
    }

    public enum measureUnitsType {
        si(0), us(1), im(2), lat(3);

        private final int mValue;

        measureUnitsType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum ItemType { avl_unit, avl_resource }

    protected final Listeners mListeners = new Listeners();
    private final Map<String, String> mCustomProps = new ConcurrentHashMap<>();
    private Long mId;
    private String mName;
    protected String mIconUrl;
    private int mMeasureUnits;

    /** Builds the item of the JSON's "type" (avl_unit, avl_resource or user). */
    public static Item create(JsonObject json) {
        String type = json.get("type").getAsString();
        Item item = type.equals("avl_unit") ? new Unit() : type.equals("user") ? new User() : new Resource();
        item.update(json);
        return item;
    }

    /** Applies full or partial item JSON and fires an event for each changed part. */
    public void update(JsonObject json) {
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            Enum event = set(e.getKey(), e.getValue());
            if (event != null) {
                mListeners.fire(event, this, e.getValue(), null);
            }
        }
    }

    public void fireDeleted() {
        mListeners.fire(events.itemDeleted, this, null, null);
    }

    /** Stores one JSON field and returns the event it stands for, or null. */
    protected Enum set(String key, JsonElement v) {
        switch (key) {
            case "id":
                mId = v.getAsLong();
                return null;
            case "name":
                mName = v.getAsString();
                return events.changeName;
            case "iconUrl":
                mIconUrl = v.getAsString();
                return ItemIcon.events.changeIcon;
            case "measureUnits":
                mMeasureUnits = v.getAsInt();
                return null;
            case "customProps":
                for (Map.Entry<String, JsonElement> p : v.getAsJsonObject().entrySet()) {
                    String value = p.getValue().getAsString();
                    if (!value.equals(mCustomProps.put(p.getKey(), value))) {
                        mListeners.fire(events.changeCustomProperty, p.getKey(), value, this);
                    }
                }
                return null;
            default:
                return null;
        }
    }

    public Long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getMeasureUnits() {
        return mMeasureUnits;
    }

    public String getCustomProperty(String name, String defaultValue) {
        String value = mCustomProps.get(name);
        return value != null ? value : defaultValue;
    }

    /** Keeps the value locally at once and fires changeCustomProperty when the server has it. */
    public void updateCustomProperty(final String name, final String value, ResponseHandler h) {
        mCustomProps.put(name, value);
        JsonObject p = new JsonObject();
        p.addProperty("itemId", mId);
        p.addProperty("name", name);
        p.addProperty("value", value);
        RemoteHttpClient.getInstance().remoteCall("item/update_custom_property", p, new ResponseHandler(h) {
            @Override
            public void onSuccess(String response) {
                mListeners.fire(events.changeCustomProperty, name, value, Item.this);
                super.onSuccess(response);
            }
        });
    }

    public void addListener(EventHandler h, Enum... events) {
        mListeners.add(h, events);
    }

    public void removeListener(EventHandler h, Enum... events) {
        mListeners.remove(h, events);
    }
}
