// Stand-in for the tracking server SDK's message loader: asks the server for a unit's track.
package com.wialon.core;

import com.google.gson.JsonObject;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

public class MessagesLoader {
    public void getPackedMessages(long itemId, long timeFrom, long timeTo, ResponseHandler h) {
        JsonObject p = new JsonObject();
        p.addProperty("itemId", itemId);
        p.addProperty("timeFrom", timeFrom);
        p.addProperty("timeTo", timeTo);
        RemoteHttpClient.getInstance().remoteCall("messages/get_packed", p, h);
    }
}
