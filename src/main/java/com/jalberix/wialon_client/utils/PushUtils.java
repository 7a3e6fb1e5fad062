/*
 * Keeps the device's push registration id in private SharedPreferences and links it to entries of
 * the Wialon user's mobile apps plugin. registerInBackground uses FCM when a default FirebaseApp
 * exists and falls back to GCM otherwise. It stores the id next to the app's versionCode, so
 * isRegistrationIdValid turns false after the app is updated. Plugin entries are JSON strings that
 * getUserApp matches by "uid". addPushAppToWialonUser creates or updates the entry, and
 * updateUserPushAppIfNeeded replaces its uid. hasSameUsers instead matches entries by app name,
 * package and device label.
 */
package com.jalberix.wialon_client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.FirebaseApp;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalberix.wialon_client.R;
import com.wialon.core.Session;
import com.wialon.item.User;
import com.wialon.remote.handlers.ResponseHandler;

import java.io.IOException;
import java.util.Collection;

public class PushUtils {
    /**
     * This is the name of the preferences file that holds both ids and the version.
     */
    private static final String GCM_PREFERENCES_KEY = "gcm_preferences_key";
    public static final String PROPERTY_REG_ID = "property_reg_id";
    public static final String PROPERTY_FCM_REG_ID = "property_fcm_reg_id";
    /**
     * The versionCode saved with each id. isRegistrationIdValid compares it against the running
     * app's versionCode.
     */
    private static final String PROPERTY_APP_VERSION = "property_app_version";
    public static final String EXTRA_MESSAGE = "message";
    /**
     * The request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * When nothing was ever stored, the Integer.MIN_VALUE default stands in, so the check compares
     * it against the current versionCode.
     */
    public static boolean isRegistrationIdValid(Context context) {
        return getGCMPreferences(context).getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) == getAppVersion(context);
    }

    /**
     * Returns an empty string when no id was stored.
     */
    public static String getRegistrationId(Context context) {
        return getGCMPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static String getFcmRegistrationId(Context context) {
        return getGCMPreferences(context).getString(PROPERTY_FCM_REG_ID, "");
    }

    /**
     * The work runs on a new thread, so the callback is invoked on that thread and not on the
     * caller's. FirebaseApp.getInstance() throws IllegalStateException when no default app is
     * initialized, and that exception selects the GCM branch. On IOException the callback receives
     * error code 6.
     */
    public static void registerInBackground(final Context context, final ResponseHandler callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseApp.getInstance();
                    // The FCM branch requests no token. It copies whatever storeFcmRegistrationId
                    // saved earlier into PROPERTY_REG_ID and reports it, which is an empty string
                    // if nothing was saved.
                    PushUtils.storeRegistrationId(context, getFcmRegistrationId(context));
                    callback.onSuccess(getFcmRegistrationId(context));
                } catch (IllegalStateException e) {
                    // Firebase is not initialized, fall back to GCM
                    try {
                        String regId = GoogleCloudMessaging.getInstance(context).register("YOUR_GCM_SENDER_ID");
                        storeRegistrationId(context, regId);
                        callback.onSuccess(regId);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        callback.onFailure(6, e1);
                    }
                }
            }

        }).start();
    }

    /**
     * commit() writes synchronously before returning, and its boolean result is ignored. The
     * version is stored together with the id.
     */
    public static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * This also overwrites PROPERTY_APP_VERSION, so the same validity check covers the FCM id as
     * well.
     */
    public static void storeFcmRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_FCM_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }


    /**
     * Parses each plugin property and returns the first JSON object whose "uid" text equals regId.
     * It returns null when there are no properties or no match.
     */
    public static JsonObject getUserApp(User user, String regId) {
        Collection<String> props = user.getMobileAppsPlugin().getProperties();
        if (props != null) {
            for (String prop : props) {
                JsonElement el = Session.getInstance().getJsonParser().parse(prop);
                if (el != null && el.isJsonObject()) {
                    if (el.getAsJsonObject().has("uid")) {
                        String uid = el.getAsJsonObject().get("uid").getAsString();
                        if (uid != null && uid.equals(regId)) {
                            return el.getAsJsonObject();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The type is chosen by the same Firebase probe as in registerInBackground. Only an existing
     * entry whose uid equals oldId is changed. Because the object comes from the plugin's own
     * data, it keeps its other fields for updateProperty.
     */
    public static void updateUserPushAppIfNeeded(String oldId, String newId) {
        String type = "gcm";
        try {
            FirebaseApp.getInstance();
            type = "fcm";
        } catch (IllegalStateException e) {
        }

        User user = Session.getInstance().getCurrUser();
        if (user != null) {
            JsonObject app = getUserApp(user, oldId);
            if (app != null) {
                app.addProperty("uid", newId);
                app.addProperty("type", type);
                user.getMobileAppsPlugin().updateProperty(app.toString(), new ResponseHandler() {
                    @Override
                    public void onFailure(int errorCode, Throwable error) {
                        super.onFailure(errorCode, error);
                    }
                });
            }
        }
    }

    /**
     * An existing entry for regId is sent as found, so the type argument only reaches newly built
     * entries. In the device label, MANUFACTURER "samsung" and MODEL "SM-G991B" give "Samsung
     * SM-G991B". "uh" holds the same base-URL hash that getCurrentServerHashCode returns.
     */
    public static void addPushAppToWialonUser(final Context context, String regId, String type) {
        User user = Session.getInstance().getCurrUser();
        if (user != null) {
            JsonObject app = getUserApp(user, regId);
            if (app == null) {
                app = new JsonObject();
                app.addProperty("n", context.getString(R.string.app_name));
                app.addProperty("uid", regId);
                JsonObject appSettings = new JsonObject();
                appSettings.addProperty("appid", context.getPackageName());
                appSettings.addProperty("type", type);
                appSettings.addProperty("device", Character.toUpperCase(Build.MANUFACTURER.charAt(0)) + Build.MANUFACTURER.substring(1) + " " + Build.MODEL);
                app.add("as", appSettings);

                JsonObject cp = new JsonObject();
                cp.addProperty("un", user.getName());
                cp.addProperty("ui", user.getId());
                cp.addProperty("uh", Session.getInstance().getBaseUrl().hashCode());
                app.add("cp", cp);
            }
            ResponseHandler cb = new ResponseHandler() {
                @Override
                public void onSuccess(String data) {
                    super.onSuccess(data);
                }

                @Override
                public void onFailure(int errorCode, Throwable error) {
                    super.onFailure(errorCode, error);
                }
            };
            // Objects built above have no "id". Only an entry returned by getUserApp that carries
            // an "id" takes the update path.
            if (app.has("id")) {
                user.getMobileAppsPlugin().updateProperty(app.toString(), cb);
            } else {
                user.getMobileAppsPlugin().createProperty(app.toString(), cb);
            }
        }
    }

    /**
     * The device label is built exactly as in addPushAppToWialonUser, so it matches entries
     * created there. The method returns true as soon as any entry matches.
     */
    public static boolean hasSameUsers(Context context) {
        User user = Session.getInstance().getCurrUser();
        String n = context.getString(R.string.app_name);
        String appid = context.getPackageName();
        String device = Character.toUpperCase(Build.MANUFACTURER.charAt(0)) + Build.MANUFACTURER.substring(1) + " " + Build.MODEL;
        if (user != null) {
            if (user.getMobileAppsPlugin() != null) {
                Collection<String> props = user.getMobileAppsPlugin().getProperties();
                // As in getUserApp, a null property collection means no entries.
                if (props == null) {
                    return false;
                }
                for (String prop : props) {
                    if (isSameUser(prop, n, appid, device)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Compares "n", "as.appid" and "as.device" only, and ignores uid and type. JSON that is not an
     * object counts as a different user.
     */
    private static boolean isSameUser(String propJson, String appName, String appid, String device) {
        JsonElement element = Session.getInstance().getJsonParser().parse(propJson);
        if (element.isJsonObject()) {
            JsonObject js = element.getAsJsonObject();
            String storedAppName = js.get("n").getAsString();
            JsonObject deviceInfo = js.getAsJsonObject("as");
            String storedAppId = deviceInfo.get("appid").getAsString();
            String storedDevice = deviceInfo.get("device").getAsString();
            return appName.equals(storedAppName) && appid.equals(storedAppId) && device.equals(storedDevice);
        }
        return false;
    }

    public static boolean checkPlayServices(Activity context) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // On resolvable errors a dialog is shown with request code 9000. Either way false is
        // returned.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                GoogleApiAvailability.getInstance().getErrorDialog(context, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }

            return false;
        } else {
            return true;
        }
    }

    private static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(GCM_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    /**
     * A NameNotFoundException for the app's own package is rethrown as a RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    /**
     * Returns the same hash that addPushAppToWialonUser stores as "uh", or 0 when the session has
     * no base URL.
     */
    public static int getCurrentServerHashCode(){
        if(Session.getInstance().getBaseUrl() != null){
            return Session.getInstance().getBaseUrl().hashCode();
        }
        return 0;
    }
}
