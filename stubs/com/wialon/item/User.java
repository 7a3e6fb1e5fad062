// Stand-in for the tracking server SDK's user item: the logged-in account, its locale and its
// registered mobile apps.
package com.wialon.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

public class User extends Item {
    public enum dataFlag {
        mobileApps(1 << 20);

        private final long mValue;

        dataFlag(long value) {
            mValue = value;
        }

        public long getValue() {
            return mValue;
        }
    }

    private final PropertiesPlugin mMobileApps = new PropertiesPlugin(this, "mobileApps");

    @Override
    protected Enum set(String key, JsonElement v) {
        if (key.equals("mobileApps")) {
            mMobileApps.set(v.getAsJsonArray());
            return null;
        }
        return super.set(key, v);
    }

    public void getLocale(ResponseHandler h) {
        JsonObject p = new JsonObject();
        p.addProperty("itemId", getId());
        RemoteHttpClient.getInstance().remoteCall("user/get_locale", p, h);
    }

    public PropertiesPlugin getMobileAppsPlugin() {
        return mMobileApps;
    }
}
