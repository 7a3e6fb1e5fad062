// Stand-in for the tracking server SDK's item property lists (sensors, custom and admin fields,
// mobile apps): each entry is one JSON object as text; changes go to the server, which answers
// with the new list.
package com.wialon.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PropertiesPlugin {
    private final Item mItem;
    private final String mName;
    private volatile List<String> mProperties = new ArrayList<>();

    PropertiesPlugin(Item item, String name) {
        mItem = item;
        mName = name;
    }

    void set(JsonArray entries) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : entries) {
            list.add(e.toString());
        }
        mProperties = list;
    }

    public Collection<String> getProperties() {
        return new ArrayList<>(mProperties);
    }

    public void createProperty(String json, ResponseHandler h) {
        send("create", JsonParser.parseString(json), h);
    }

    public void updateProperty(String json, ResponseHandler h) {
        send("update", JsonParser.parseString(json), h);
    }

    public void deleteProperty(long id, ResponseHandler h, boolean flag) {
        send("delete", new JsonPrimitive(id), h);
    }

    private void send(String callMode, JsonElement entry, ResponseHandler h) {
        JsonObject p = new JsonObject();
        p.addProperty("itemId", mItem.getId());
        p.addProperty("plugin", mName);
        p.addProperty("callMode", callMode);
        p.add("entry", entry);
        RemoteHttpClient.getInstance().remoteCall("item/update_plugin", p, new ResponseHandler(h) {
            @Override
            public void onSuccess(String response) {
                set(JsonParser.parseString(response).getAsJsonArray());
                super.onSuccess(response);
            }
        });
    }
}
