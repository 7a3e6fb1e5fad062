/*
 * Runs when the dialog's OK is pressed. It reads each property of the current user's mobile apps
 * plugin as JSON and matches this app and this device against it. It asks the plugin to delete
 * each match whose uid differs from this install's registration id. The runnable runs afterwards
 * in every case, even when there is no user or no plugin.
 */
package com.jalberix.wialon_client.ui.views.utils;

import android.app.Activity;
import android.os.Build;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.fragments.dialogs.OkCancelDialogFragment;
import com.jalberix.wialon_client.utils.PushUtils;
import com.wialon.core.Session;
import com.wialon.item.User;
import com.wialon.remote.handlers.ResponseHandler;

/**
 * OK of the "remove remote apps" dialog: deletes from the current user the push apps that this
 * app registered earlier on this device under another id, then runs the runnable, if any.
 */
public class OkButtonClickListener implements OkCancelDialogFragment.BtnListener {

    private final Activity mActivity;
    private final Runnable mRunnable;

    public OkButtonClickListener(Activity activity, Runnable runnable) {
        mActivity = activity;
        mRunnable = runnable;
    }

    @Override
    public void onPressed() {
        User user = Session.getInstance().getCurrUser();
        if (user != null && user.getMobileAppsPlugin() != null) {
            String name = mActivity.getString(R.string.app_name);
            String appId = mActivity.getPackageName();
            // Built as PushUtils builds it when it registers the app.
            String device = Character.toUpperCase(Build.MANUFACTURER.charAt(0)) + Build.MANUFACTURER.substring(1) + " " + Build.MODEL;
            String currentId = PushUtils.getRegistrationId(mActivity);
            // Each property is a JSON string for one registered app, and anything that does not
            // parse to an object is skipped.
            for (String prop : user.getMobileAppsPlugin().getProperties()) {
                JsonElement element = Session.getInstance().getJsonParser().parse(prop);
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                JsonObject app = element.getAsJsonObject();
                JsonObject settings = app.has("as") ? app.getAsJsonObject("as") : null;
                // getString gives null for a missing key, so a missing name, appid or device fails
                // the match. A missing uid counts as a different id, so that app is deleted.
                if (app.has("id") && settings != null
                        && name.equals(getString(app, "n"))
                        && appId.equals(getString(settings, "appid"))
                        && device.equals(getString(settings, "device"))
                        && !currentId.equals(getString(app, "uid"))) {
                    // The handler overrides nothing, so the result of the deletion is not acted on
                    // here.
                    user.getMobileAppsPlugin().deleteProperty(app.get("id").getAsLong(), new ResponseHandler() {}, false);
                }
            }
        }
        if (mRunnable != null) {
            mRunnable.run();
        }
    }

    private static String getString(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : null;
    }
}
