/*
 * Shows and edits map display, notification, screen-lock, zoom and sound settings for the current
 * session user. initSettings reads the user's server custom properties into mSettingsBefore,
 * copies them to mSettingsAfter, and shows them on the views that initViews binds. initViews must
 * run first, because initSettings returns early until the layer arrays exist. A layer choice goes
 * into mSettingsAfter at once, switch states are gathered when the fragment stops, and only keys
 * that differ are sent to the server in one batch and then pushed to MainActivity. Screen-lock
 * mode and zoom-control visibility are stored locally as soon as they change.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonObject;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.fragments.dialogs.ListDialogFragment;
import com.jalberix.wialon_client.ui.views.SoundsDialogFragment;
import com.jalberix.wialon_client.utils.AddressUtils;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.PushUtils;
import com.jalberix.wialon_client.utils.SessionHandler;
import com.jalberix.wialon_client.utils.UIUtils;
import com.wialon.core.Session;
import com.wialon.item.User;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements SessionHandler so that a new session reloads the values from the new user.
 */
public class SettingsFragment extends BaseHeaderFragment implements SessionHandler {

    /**
     * Keys of the before/after maps; each one is tied to a server property name (for example
     * KEY_MAP_LAYER to "m_ml") only inside initSettings and saveSettingsIfNeeded.
     */
    private static final String KEY_MAP_LAYER = "key_map_layer";
    private static final String KEY_MAP_UNIT_NAMES = "key_map_unit_names";
    private static final String KEY_MAP_UNIT_ICONS = "key_map_unit_icons";
    private static final String KEY_MAP_TRAFFIC = "key_map_traffic";
    private static final String KEY_MAP_GROUP_UNITS = "key_map_group_units";
    private static final String KEY_MAP_GEOFENCES = "key_map_geofences";
    private static final String KEY_GEOFENCES_INSTEAD_ADDRESS = "key_geofences_instead_address";
    private static final String KEY_USE_NOTIFICATIONS = "key_use_notifications";

    private LinearLayout mMapLayout;
    private TextView mMapValue;
    private TextView mTrafficLabel;
    private LinearLayout mBlockScreenLayout;
    private TextView mBlockScreenValue;
    private TextView soundValueTextView;

    /**
     * Values as last read from or sent to the server, keyed by the KEY_ constants. All are "1"/"0"
     * strings except the layer id and the notification flag, which is "true"/"false".
     */
    private Map<String, String> mSettingsBefore;
    /**
     * Pending values; it starts as a copy of mSettingsBefore, and a key is sent only when it
     * differs from the before map at save time.
     */
    private Map<String, String> mSettingsAfter;

    /**
     * Layer ids that line up by index with mGoogleMapsLayersValues; initSettings skips its work
     * while this is still null.
     */
    private int[] mGoogleMapsLayersEntries = null;
    private String[] mGoogleMapsLayersValues = null;
    /**
     * The block screen labels are indexed by the stored mode number, which is the list position
     * chosen in the dialog.
     */
    private int[] mBlockScreenEntries;
    private String[] mBlockScreenValues;

    private Switch mSwitchUnitNames;
    private Switch mSwitchUnitIcons;
    private Switch mSwitchTraffic;
    private Switch mSwitchGroupUnits;
    private Switch mSwitchGeofences;
    private Switch mSwitchUseNotifications;
    private Switch mSwitchZoomControls;
    private Switch mSwitchGeofencesInsteadAddress;
    /**
     * Set once the notifications switch is turned off during the current start; turning it back on
     * after that skips the battery and duplicate-app dialogs.
     */
    private boolean wasNotificationsSwitchedOff;

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        View result = inflater.inflate(R.layout.fragment_settings, container, false);
        // Views must be bound before initSettings fills them.
        initViews(result);
        initSettings();
        return result;
    }

    @Override
    public void onNewSession() {
        // Skipped while detached, because initSettings needs resources and views.
        if (isAdded()) {
            initSettings();
        }
    }

    private void initViews(View result) {
        //Layers:
        mMapLayout = (LinearLayout) result.findViewById(R.id.map_layout);
        mMapValue = (TextView) result.findViewById(R.id.map_value);

        //Display:
        mBlockScreenLayout = (LinearLayout) result.findViewById(R.id.blockScreenLayout);
        mBlockScreenValue = (TextView) result.findViewById(R.id.blockScreenValue);
        mSwitchUnitNames = (Switch) result.findViewById(R.id.switch_unit_names);
        mSwitchUnitIcons = (Switch) result.findViewById(R.id.switch_unit_icons);
        mSwitchTraffic = (Switch) result.findViewById(R.id.traffic);

        mSwitchGeofencesInsteadAddress = (Switch) result.findViewById(R.id.switch_geofences_instead_address);

        mTrafficLabel = (TextView) result.findViewById(R.id.traffic_label);
        if ("Google".equals("Mapbox")) {
            result.findViewById(R.id.traffic_container).setVisibility(View.GONE);
            result.findViewById(R.id.traffic_divider).setVisibility(View.GONE);
        } else {
            result.findViewById(R.id.traffic_container).setVisibility(View.VISIBLE);
            result.findViewById(R.id.traffic_divider).setVisibility(View.VISIBLE);
        }
        mSwitchGroupUnits = (Switch) result.findViewById(R.id.switch_group_units);
        mSwitchGeofences = (Switch) result.findViewById(R.id.switch_geofences);

        mSwitchUseNotifications = (Switch) result.findViewById(R.id.switch_push_notifications);

        mSwitchZoomControls = (Switch) result.findViewById(R.id.switch_zoom_visibility);

        result.findViewById(R.id.soundItemContainer).setOnClickListener(new SoundItemClickListener());
        soundValueTextView = (TextView) result.findViewById(R.id.soundValue);

        String[] soundValues = getResources().getStringArray(R.array.sounds_names);
        // The stored sound number is used directly as an index into the names array, so it must be
        // within that array's range.
        soundValueTextView.setText(soundValues[LocalSettings.getNotificationSound(getActivity())]);

        //Setup layers:
        mGoogleMapsLayersEntries = getResources().getIntArray(R.array.google_maps_layers_entries);
        mGoogleMapsLayersValues = getResources().getStringArray(R.array.google_maps_layers_values);
        // After this the value list has one more element than the layer names resource, with
        // "WebGIS" at position 0, so that it lines up with mGoogleMapsLayersEntries; for example
        // 5 layer names become 6 shown entries.
        String[] allValues = new String[mGoogleMapsLayersValues.length + 1];
        allValues[0] = "WebGIS";
        System.arraycopy(mGoogleMapsLayersValues, 0, allValues, 1, mGoogleMapsLayersValues.length);
        mGoogleMapsLayersValues = allValues;

        mMapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog lists labels, and the chosen index picks the id from the parallel
                // entries array.
                ListDialogFragment.show(getFragmentManager(), getString(R.string.map_layer), mGoogleMapsLayersValues, new ListDialogFragment.ListDialogListener() {
                    @Override
                    public void onListItemSelected(int index) {
                        // Compared after trimming, so choosing the layer already shown records
                        // nothing.
                        String currValue = mMapValue.getText().toString().trim();
                        String valueForSelectedIndex = mGoogleMapsLayersValues[index].trim();
                        if (!currValue.equals(valueForSelectedIndex)) {
                            mMapValue.setText(mGoogleMapsLayersValues[index]);
                            // Stores the numeric layer id, not the label. For example, index 0
                            // stores mGoogleMapsLayersEntries[0] for "WebGIS". It reaches the
                            // server only when the fragment stops.
                            mSettingsAfter.put(KEY_MAP_LAYER, String.valueOf(mGoogleMapsLayersEntries[index]));
                            updateTrafficState(index);
                        }
                    }
                });
            }
        });

        //Setup screen block modes:
        mBlockScreenEntries = getResources().getIntArray(R.array.block_screen_entries);
        mBlockScreenValues = getResources().getStringArray(R.array.block_screen_values);

        mBlockScreenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListDialogFragment.show(getFragmentManager(), getString(R.string.block_screen), mBlockScreenValues, new ListDialogFragment.ListDialogListener() {
                    @Override
                    public void onListItemSelected(int index) {
                        String currValue = mBlockScreenValue.getText().toString().trim();
                        String valueForSelectedIndex = mBlockScreenValues[index].trim();
                        if (!currValue.equals(valueForSelectedIndex)) {
                            mBlockScreenValue.setText(mBlockScreenValues[index]);
                            // Unlike the map settings, the mode is saved locally and applied to
                            // the activity at once, and the saved value is the list index.
                            LocalSettings.setBlockScreenMode(getActivity(), index);
                            ((MainActivity) getActivity()).initScreenMode(index);
                        }
                    }
                });
            }
        });


        mSwitchZoomControls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved locally on every toggle, including when initSettings sets the stored
                // value, which writes that same value back.
                LocalSettings.setZoomControlsVisibility(getActivity(), isChecked);
            }
        });
    }

    /**
     * Traffic can be toggled only for list positions 2 to 5. For example, position 1 disables both
     * the switch and the label, and position 3 enables them. A disabled switch keeps its checked
     * state, so that state is still saved.
     */
    private void updateTrafficState(int index) {
        mSwitchTraffic.setEnabled(index > 1 && index < 6);
        mTrafficLabel.setEnabled(index > 1 && index < 6);
    }

    @SuppressWarnings({"ResultOfMethodCallIgnored"})
    private void initSettings() {
        // Returns, leaving both maps as they were, when no user is logged in or before initViews
        // has loaded the layer arrays.
        if (Session.getInstance().getCurrUser() == null || mGoogleMapsLayersEntries == null) {
            return;
        }

        mSettingsBefore = new HashMap<String, String>();

        //Map layer:
        User curUser = Session.getInstance().getCurrUser();

        // Defaults to the first layer id when the user has no "m_ml" property.
        String mapLayerValue = curUser.getCustomProperty("m_ml", String.valueOf(mGoogleMapsLayersEntries[0]));
        try {
            // Only validates that the stored layer id is numeric
            Integer.valueOf(mapLayerValue);
            mSettingsBefore.put(KEY_MAP_LAYER, mapLayerValue);
        } catch (NumberFormatException e) {
            // A non-numeric stored value falls back to layer id 11.
            mSettingsBefore.put(KEY_MAP_LAYER, "11");
        }

        //Map unit names visibility:
        mSettingsBefore.put(KEY_MAP_UNIT_NAMES, Session.getInstance().getCurrUser().getCustomProperty("m_un", "1"));

        //Map unit images visibility:
        mSettingsBefore.put(KEY_MAP_UNIT_ICONS, Session.getInstance().getCurrUser().getCustomProperty("m_ui", "1"));

        //Map traffic visibility:
        mSettingsBefore.put(KEY_MAP_TRAFFIC, Session.getInstance().getCurrUser().getCustomProperty("m_mt", "0"));

        //Group units on map:
        mSettingsBefore.put(KEY_MAP_GROUP_UNITS, Session.getInstance().getCurrUser().getCustomProperty("m_gu", "0"));

        //Show geofences:
        String m_ge = Session.getInstance().getCurrUser().getCustomProperty("m_ge", "0");
        // Any value other than "1" is stored as "0", so the before/after comparison sees only
        // these two forms.
        mSettingsBefore.put(KEY_MAP_GEOFENCES, m_ge.equals("1") ? "1" : "0");

        String m_gia = Session.getInstance().getCurrUser().getCustomProperty("m_gia", "0");
        mSettingsBefore.put(KEY_GEOFENCES_INSTEAD_ADDRESS, m_gia.equals("1") ? "1" : "0");

        //Use notifications:
        boolean useNotifications = PushUtils.getUserApp(Session.getInstance().getCurrUser(), PushUtils.getRegistrationId(mActivity)) != null;
        // Notifications count as on when the user already has a mobile app entry that matches this
        // device's registration id.
        mSettingsBefore.put(KEY_USE_NOTIFICATIONS, String.valueOf(useNotifications));

        //Save current data:
        mSettingsAfter = new HashMap<String, String>(mSettingsBefore);

        int currLayerIndex = 0;

        // Finds the list position of the stored id, and the last match wins. If nothing matches,
        // the label is left unchanged and traffic enablement uses position 0.
        for (int i = 0; i < mGoogleMapsLayersEntries.length; i++) {
            if (Integer.valueOf(mSettingsBefore.get(KEY_MAP_LAYER)) == mGoogleMapsLayersEntries[i]) {
                mMapValue.setText(mGoogleMapsLayersValues[i]);
                currLayerIndex = i;
            }
        }

        mSwitchUnitNames.setChecked(Integer.valueOf(mSettingsBefore.get(KEY_MAP_UNIT_NAMES)) == 1);
        mSwitchUnitIcons.setChecked(Integer.valueOf(mSettingsBefore.get(KEY_MAP_UNIT_ICONS)) == 1);
        mSwitchTraffic.setChecked(Integer.valueOf(mSettingsBefore.get(KEY_MAP_TRAFFIC)) == 1);
        updateTrafficState(currLayerIndex);
        mSwitchGroupUnits.setChecked(Integer.valueOf(mSettingsBefore.get(KEY_MAP_GROUP_UNITS)) == 1);
        mSwitchGeofences.setChecked(Integer.valueOf(mSettingsBefore.get(KEY_MAP_GEOFENCES)) == 1);
        // Boolean.valueOf reads "true"/"false", which matches how this key is stored, unlike the
        // numeric keys.
        mSwitchUseNotifications.setChecked(Boolean.valueOf(mSettingsBefore.get(KEY_USE_NOTIFICATIONS)));
        mSwitchZoomControls.setChecked(LocalSettings.isVisibleZoomControls(getActivity()));

        // The locally stored block mode is used as an index into the labels.
        mBlockScreenValue.setText(mBlockScreenValues[LocalSettings.getBlockScreenMode(getActivity())]);

        // Attached after setChecked, so loading the stored state does not open the battery and
        // duplicate-app dialogs.
        mSwitchUseNotifications.setOnCheckedChangeListener(new NotificationCheckedChangeListener());

        mSwitchGeofencesInsteadAddress.setChecked(Integer.valueOf(mSettingsBefore.get(KEY_GEOFENCES_INSTEAD_ADDRESS)) == 1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reset on each start, so the first switch-on after returning shows the dialogs again.
        wasNotificationsSwitchedOff = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Settings are sent on each stop, not when a switch changes.
        saveSettingsIfNeeded();
    }

    private void saveSettingsIfNeeded() {
        try {
            User currUser = Session.getInstance().getCurrUser();
            if (currUser != null) {

                // Switch states are collected only here; the dialog has already put the layer.
                mSettingsAfter.put(KEY_MAP_UNIT_NAMES, mSwitchUnitNames.isChecked() ? "1" : "0");
                mSettingsAfter.put(KEY_MAP_UNIT_ICONS, mSwitchUnitIcons.isChecked() ? "1" : "0");

                mSettingsAfter.put(KEY_MAP_GROUP_UNITS, mSwitchGroupUnits.isChecked() ? "1" : "0");
                mSettingsAfter.put(KEY_MAP_GEOFENCES, mSwitchGeofences.isChecked() ? "1" : "0");

                mSettingsAfter.put(KEY_MAP_TRAFFIC, mSwitchTraffic.isChecked() ? "1" : "0");

                mSettingsAfter.put(KEY_USE_NOTIFICATIONS, mSwitchUseNotifications.isChecked() ? "true" : "false");

                mSettingsAfter.put(KEY_GEOFENCES_INSTEAD_ADDRESS, mSwitchGeofencesInsteadAddress.isChecked() ? "1" : "0");

                // Compares the string forms of the two maps as a quick check; the per-key
                // comparisons below decide what is sent.
                if (mSettingsAfter != null && mSettingsBefore != null && mSettingsAfter.toString().hashCode() != mSettingsBefore.toString().hashCode()) {
                    // Every key is present in both maps, because initSettings fills the before map
                    // with all of them and the after map is a copy of it.
                    boolean isMapLayerChanged = !mSettingsAfter.get(KEY_MAP_LAYER).equals(mSettingsBefore.get(KEY_MAP_LAYER));

                    boolean isMapUnitNamesChanged = !mSettingsAfter.get(KEY_MAP_UNIT_NAMES).equals(mSettingsBefore.get(KEY_MAP_UNIT_NAMES));
                    boolean isMapUnitImagesChanged = !mSettingsAfter.get(KEY_MAP_UNIT_ICONS).equals(mSettingsBefore.get(KEY_MAP_UNIT_ICONS));
                    boolean isTrafficChanged = !mSettingsAfter.get(KEY_MAP_TRAFFIC).equals(mSettingsBefore.get(KEY_MAP_TRAFFIC));
                    boolean isMapGroupUnitsChanged = !mSettingsAfter.get(KEY_MAP_GROUP_UNITS).equals(mSettingsBefore.get(KEY_MAP_GROUP_UNITS));
                    boolean isMapGeofencesChanged = !mSettingsAfter.get(KEY_MAP_GEOFENCES).equals(mSettingsBefore.get(KEY_MAP_GEOFENCES));
                    boolean isUseNotificationsChanged = !mSettingsAfter.get(KEY_USE_NOTIFICATIONS).equals(mSettingsBefore.get(KEY_USE_NOTIFICATIONS));

                    boolean isGeofencesInsteadAddressChanged = !mSettingsAfter.get(KEY_GEOFENCES_INSTEAD_ADDRESS).equals(mSettingsBefore.get(KEY_GEOFENCES_INSTEAD_ADDRESS));

                    // Requests issued before finishBatch are grouped into one batch.
                    RemoteHttpClient.getInstance().startBatch();

                    if (isGeofencesInsteadAddressChanged) {
                        currUser.updateCustomProperty("m_gia", mSettingsAfter.get(KEY_GEOFENCES_INSTEAD_ADDRESS), new ResponseHandler() {});

                        // Cached addresses are cleared so they are looked up again under the new
                        // option.
                        AddressUtils.cleanAddressesCache();
                    }

                    //Map layer:
                    if (isMapLayerChanged) {
                        currUser.updateCustomProperty("m_ml", mSettingsAfter.get(KEY_MAP_LAYER), new ResponseHandler() {});
                    }

                    //Map unit names visibility:
                    if (isMapUnitNamesChanged) {
                        currUser.updateCustomProperty("m_un", mSettingsAfter.get(KEY_MAP_UNIT_NAMES), new ResponseHandler() {});
                    }

                    //Map unit images visibility:
                    if (isMapUnitImagesChanged) {
                        currUser.updateCustomProperty("m_ui", mSettingsAfter.get(KEY_MAP_UNIT_ICONS), new ResponseHandler() {});
                    }

                    if (isTrafficChanged) {
                        currUser.updateCustomProperty("m_mt", mSettingsAfter.get(KEY_MAP_TRAFFIC), new ResponseHandler() {});
                    }

                    if (isMapGroupUnitsChanged) {
                        currUser.updateCustomProperty("m_gu", mSettingsAfter.get(KEY_MAP_GROUP_UNITS), new ResponseHandler() {});
                    }

                    if (isMapGeofencesChanged) {
                        currUser.updateCustomProperty("m_ge", mSettingsAfter.get(KEY_MAP_GEOFENCES), new ResponseHandler() {});
                    }

                    if (isUseNotificationsChanged) {
                        JsonObject remoteApp;
                        String registrationToken = PushUtils.getRegistrationId(mActivity);
                        remoteApp = PushUtils.getUserApp(currUser, registrationToken);

                        // Registers this device only when notifications are turned on and the user
                        // has no app for this token. FirebaseApp.getInstance throws when no
                        // default Firebase app is initialised, and in that case the "gcm" type is
                        // registered instead of "fcm".
                        if (Boolean.valueOf(mSettingsAfter.get(KEY_USE_NOTIFICATIONS)) && remoteApp == null) {
                            try {
                                FirebaseApp.getInstance();
                                PushUtils.addPushAppToWialonUser(mActivity, registrationToken, "fcm");
                            } catch (Exception e1) {
                                PushUtils.addPushAppToWialonUser(mActivity, registrationToken, "gcm");
                            }
                        } else if (!Boolean.valueOf(mSettingsAfter.get(KEY_USE_NOTIFICATIONS)) && remoteApp != null && remoteApp.has("id")) {
                            // Turning notifications off deletes the matched app entry by its id;
                            // an entry without an id is left alone.
                            currUser.getMobileAppsPlugin().deleteProperty(remoteApp.get("id").getAsLong(), new ResponseHandler() {}, false);
                        }
                    }

                    RemoteHttpClient.getInstance().finishBatch(new ResponseHandler() {});
                    // Once the batch is sent, the snapshot becomes the sent values, so the next
                    // stop resends nothing unless something changes again.
                    mSettingsBefore = new HashMap<String, String>(mSettingsAfter);

                    // Map changes are applied to the activity only while the fragment is still
                    // attached.
                    if (getActivity() != null) {
                        // A traffic change also reinitialises the layer, using the current layer
                        // id.
                        if (isMapLayerChanged || isTrafficChanged) {
                            ((MainActivity) getActivity()).initMapLayer(Integer.valueOf(mSettingsAfter.get(KEY_MAP_LAYER)));
                        }
                        if (isMapGroupUnitsChanged) {
                            ((MainActivity) getActivity()).groupUnitsOnMap(Integer.valueOf(mSettingsAfter.get(KEY_MAP_GROUP_UNITS)) == 1);
                        }
                        if (isMapUnitNamesChanged) {
                            ((MainActivity) getActivity()).changeUnitNamesVisibilityOnMap(Integer.valueOf(mSettingsAfter.get(KEY_MAP_UNIT_NAMES)) == 1);
                        }
                        if (isMapUnitImagesChanged) {
                            ((MainActivity) getActivity()).changeUnitIconsVisibilityOnMap(Integer.valueOf(mSettingsAfter.get(KEY_MAP_UNIT_ICONS)) == 1);
                        }
                        if (isMapGeofencesChanged) {
                            ((MainActivity) getActivity()).changeGeofencesVisibility(Integer.valueOf(mSettingsAfter.get(KEY_MAP_GEOFENCES)) == 1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed. If it happens before the snapshot is
            // replaced, the next stop compares against the old snapshot and sends the changes
            // again.
            e.printStackTrace();
        }
    }

    /**
     * Only updates the shown sound name; the dialog passes back the chosen name, not its index.
     */
    private class SoundDialogCallback implements SoundsDialogFragment.Callback {
        @Override
        public void onResult(String selectedValue) {
            soundValueTextView.setText(selectedValue);
        }
    }

    private class SoundItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            SoundsDialogFragment dialogFragment = SoundsDialogFragment.newInstance();
            dialogFragment.setCallback(new SoundDialogCallback());
            // Shown through the support fragment manager, so the hosting activity must be an
            // AppCompatActivity.
            dialogFragment.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), SoundsDialogFragment.class.getSimpleName());
        }
    }

    /**
     * Handles only the dialogs; the server change waits for saveSettingsIfNeeded.
     */
    private class NotificationCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            if (checked) {
                // Both dialogs appear only if the switch has not been turned off since onStart.
                if (!wasNotificationsSwitchedOff) {
                    UIUtils.disableBatteryOptimizations(getActivity());
                    UIUtils.showSameRemoteAppsDialog(getActivity(), null, false);
                }
            } else {
                wasNotificationsSwitchedOff = true;
            }
        }
    }

}
