// Stand-in for the tracking server SDK's unit (tracked vehicle): last position, message
// parameters, counters, hardware data, commands and property lists, kept up to date from the
// server's item JSON; commands and file uploads go to the server.
package com.wialon.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wialon.core.Session;
import com.wialon.messages.UnitData;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Unit extends Item {
    public enum events {
        changePosition, changeCommands, changeMessageParams, changeDeviceTypeId, changeUniqueId,
        changePhoneNumber, changeAccessPassword, changeMileageCounter, changeEngineHoursCounter,
        changeTrafficCounter
    }

    public enum dataFlag {
        restricted(1 << 8), commands(1 << 9), position(1 << 10), sensors(1 << 11), counters(1 << 12),
        messageParams(1 << 13);

        private final long mValue;

        dataFlag(long value) {
            mValue = value;
        }

        public long getValue() {
            return mValue;
        }
    }

    public enum accessFlag {
        executeCommands(1 << 24);

        private final long mValue;

        accessFlag(long value) {
            mValue = value;
        }

        public long getValue() {
            return mValue;
        }
    }

    private final PropertiesPlugin mSensors = new PropertiesPlugin(this, "sensors");
    private final PropertiesPlugin mCustomFields = new PropertiesPlugin(this, "customFields");
    private final PropertiesPlugin mAdminFields = new PropertiesPlugin(this, "adminFields");
    private UnitData.Position mPosition;
    private long mUserAccess;
    private List<Object> mCommands;
    private Map<String, Object> mMessageParams;
    private Long mMileage;
    private Long mEngineHours;
    private Long mDeviceTypeId;
    private String mUniqueId;
    private String mPhone;
    private String mPhone2;

    public Unit() {
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Enum set(String key, JsonElement v) {
        switch (key) {
            case "position":
                if (v.isJsonNull()) {
                    mPosition = null;
                } else {
                    JsonObject p = v.getAsJsonObject();
                    mPosition = new UnitData.Position(p.get("t").getAsLong(), p.get("lat").getAsDouble(),
                            p.get("lon").getAsDouble(), p.get("alt").getAsInt(), p.get("speed").getAsInt(),
                            p.get("course").getAsInt(), p.get("sats").getAsInt());
                }
                return events.changePosition;
            case "userAccess":
                mUserAccess = v.getAsLong();
                return null;
            case "commands":
                List<Object> commands = new ArrayList<>();
                for (JsonElement c : v.getAsJsonArray()) {
                    commands.add(c.toString());
                }
                mCommands = commands;
                return events.changeCommands;
            case "messageParams":
                mMessageParams = Session.getInstance().getGson().fromJson(v, Map.class);
                return events.changeMessageParams;
            case "sensors":
                mSensors.set(v.getAsJsonArray());
                return null;
            case "customFields":
                mCustomFields.set(v.getAsJsonArray());
                return Item.events.updateCustomField;
            case "adminFields":
                mAdminFields.set(v.getAsJsonArray());
                return Item.events.updateAdminField;
            case "mileage":
                mMileage = v.getAsLong();
                return events.changeMileageCounter;
            case "engineHours":
                mEngineHours = v.getAsLong();
                return events.changeEngineHoursCounter;
            case "deviceTypeId":
                mDeviceTypeId = v.getAsLong();
                return events.changeDeviceTypeId;
            case "uniqueId":
                mUniqueId = v.getAsString();
                return events.changeUniqueId;
            case "phone":
                mPhone = v.getAsString();
                return events.changePhoneNumber;
            case "phone2":
                mPhone2 = v.getAsString();
                return events.changePhoneNumber;
            default:
                return super.set(key, v);
        }
    }

    public UnitData.Position getPosition() {
        return mPosition;
    }

    public String getIconUrl(int sizePx) {
        return mIconUrl == null ? null : mIconUrl + "?s=" + sizePx;
    }

    public long getUserAccess() {
        return mUserAccess;
    }

    public List<Object> getCommands() {
        return mCommands;
    }

    public Map<String, Object> getMessageParams() {
        return mMessageParams;
    }

    public Long getMileageCounter() {
        return mMileage;
    }

    public Long getEngineHoursCounter() {
        return mEngineHours;
    }

    public Long getDeviceTypeId() {
        return mDeviceTypeId;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    public String getPhoneNumber() {
        return mPhone;
    }

    public String getPhoneNumber2() {
        return mPhone2;
    }

    public PropertiesPlugin getSensorPlugin() {
        return mSensors;
    }

    public PropertiesPlugin getCustomFieldsPlugin() {
        return mCustomFields;
    }

    public PropertiesPlugin getAdminFieldsPlugin() {
        return mAdminFields;
    }

    public void remoteCommand(String name, String linkType, String param, int timeout, long flags, ResponseHandler h) {
        JsonObject p = new JsonObject();
        p.addProperty("itemId", getId());
        p.addProperty("commandName", name);
        p.addProperty("linkType", linkType);
        p.addProperty("param", param);
        p.addProperty("timeout", timeout);
        p.addProperty("flags", flags);
        RemoteHttpClient.getInstance().remoteCall("unit/exec_cmd", p, h);
    }

    /** Stores the file in the unit's file storage as "folder/name". */
    public void filePut(int flag, String folder, File file, int p4, int p5, ResponseHandler h) {
        JsonObject p = new JsonObject();
        p.addProperty("itemId", getId());
        p.addProperty("flag", flag);
        p.addProperty("path", folder + "/" + file.getName());
        RemoteHttpClient.getInstance().upload("file/put", p.toString(), file, h);
    }
}
