/*
 * Reads and writes the current user's custom properties that hold monitored unit ids as JSON array
 * text, plus a mode flag that picks which list is read. Each write goes through
 * updateCustomProperty on the session's current user, and the List overloads first serialize with
 * the session's Gson and then delegate to the String overloads. getMonitoringUnitsArray reads
 * "m_mm": mode "1" uses "monu", and any other mode uses "m_monu". If "m_monu" is missing, it falls
 * back to "monu" and copies that list into "m_monu".
 */
package com.jalberix.wialon_client.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.wialon.core.Session;
import com.wialon.item.User;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.List;

public class MonitoringUnitsUtils {

    /**
     * Writes arr under "monu". It does nothing when no user is logged in, and its handler only
     * delegates to the base ResponseHandler.
     */
    public static void updateMonitoringUnitsUsersProperty(String arr) {
        User user = Session.getInstance().getCurrUser();
        if (user != null) {
            user.updateCustomProperty("monu", arr, new ResponseHandler() {
                @Override
                public void onSuccess(String data) {
                    super.onSuccess(data);
                }

                @Override
                public void onFailure(int code, Throwable e) {
                    super.onFailure(code, e);
                }
            });
        }
    }

    /**
     * Works like the one-argument form but writes any property name. getMonitoringUnitsArray uses
     * it to copy the shared list into "m_monu".
     */
    public static void updateMonitoringUnitsUsersProperty(String arr, String propertyName) {
        User user = Session.getInstance().getCurrUser();
        if (user != null) {
            user.updateCustomProperty(propertyName, arr, new ResponseHandler() {
                @Override
                public void onSuccess(String data) {
                    super.onSuccess(data);
                }

                @Override
                public void onFailure(int code, Throwable e) {
                    super.onFailure(code, e);
                }
            });
        }
    }

    /**
     * getMonitoringUnitsArray treats "1" as the shared "monu" list and every other value as the
     * "m_monu" list.
     */
    public static void updateMonitoringMode(String newMode) {
        User user = Session.getInstance().getCurrUser();
        if (user != null) {
            user.updateCustomProperty("m_mm", newMode, new ResponseHandler() {
                @Override
                public void onSuccess(String data) {
                    super.onSuccess(data);
                }

                @Override
                public void onFailure(int code, Throwable e) {
                    super.onFailure(code, e);
                }
            });
        }
    }

    /**
     * For example, the list [12, 34] becomes the text "[12,34]" and is stored under "monu".
     */
    public static void updateMonitoringUnitsUsersProperty(List<Long> list) {
        String arr = Session.getInstance().getGson().toJson(list);
        updateMonitoringUnitsUsersProperty(arr);
    }

    public static void updateMonitoringUnitsUsersProperty(List<Long> list, String propertyName) {
        String arr = Session.getInstance().getGson().toJson(list);
        updateMonitoringUnitsUsersProperty(arr, propertyName);
    }

    /**
     * A missing property gives null, except when propertyName is "1", which gives an empty array.
     * The callers here pass "monu" or "m_monu", so for them a missing property gives null.
     */
    public static JsonArray getMonitoringUnitsByProperty(User user, String propertyName) {
        String list = user.getCustomProperty(propertyName, null);
        if (list == null) {
            if (propertyName.equals("1"))
                return new JsonArray();
            return null;
        } else {
            return getMonitoringJsonArray(list);
        }
    }

    public static JsonArray getMonitoringJsonArray(String json) {
        try {
            // Every double quote is removed before parsing. A value stored as "\"[1,2]\"" or as
            // ["1","2"] therefore parses to [1,2]. A result that is not an array, or a parse
            // exception, gives null.
            JsonElement element = Session.getInstance().getJsonParser().parse(json.replaceAll("\"", ""));
            if (element.isJsonArray()) {
                return element.getAsJsonArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when no user is logged in, or when neither property holds an array that can be
     * parsed.
     */
    public static JsonArray getMonitoringUnitsArray() {
        JsonArray arr =null;
        User user = Session.getInstance().getCurrUser();
        if(user != null){
            // If "m_mm" was never set, the "0" default selects the "m_monu" branch.
            String mode = user.getCustomProperty("m_mm","0");
            if(mode.equals("1")){
                arr = getMonitoringUnitsByProperty(user,"monu");
            }
            else{
                arr = getMonitoringUnitsByProperty(user,"m_monu");
                if(arr == null){
                    // fall back to the shared list and copy it into the mobile property
                    arr = getMonitoringUnitsByProperty(user,"monu");
                    // Without "monu" nothing is stored: the login then subscribes by type and
                    // saves the ids it gets under "monu", which the next login copies here.
                    if(arr != null){
                        // arr.toString() writes the parsed array back out, so the copy carries no
                        // quotes.
                        updateMonitoringUnitsUsersProperty(arr.toString(),"m_monu");
                    }
                }
            }
        }
        return arr;
    }
}
