/*
 * Checks MainActivity's settings screen after a real login. Settings kept on the server reach it
 * only when the screen closes or the app leaves, in a core/batch with one
 * item/update_custom_property call per changed setting. Local settings (keep-screen-on, zoom
 * controls, sound) apply at once. openMain logs in and rebuilds MainActivity through an
 * ActivityController kept in mMainHost, so tests can pause, stop and restart it. openSettings
 * opens the screen from the side menu, propertyUpdates counts the server's update calls so a test
 * can wait for the next one, and dialogList finds the list of whichever choice dialog is open.
 */
package com.jalberix.wialon_client;

import android.app.DialogFragment;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.jalberix.wialon_client.ui.LoginActivity;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.SettingsFragment;
import com.jalberix.wialon_client.ui.fragments.dialogs.ListDialogFragment;
import com.jalberix.wialon_client.ui.fragments.googlemap.GoogleMapFragment;
import com.jalberix.wialon_client.ui.views.SoundsDialogFragment;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.PushUtils;
import com.wialon.core.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /**
     * The controller of the MainActivity that openMain built; tests drive its lifecycle through
     * it.
     */
    private ActivityController<MainActivity> mMainHost;
    private MainActivity mMain;
    /**
     * Set by the map's async callback in the first test and null until the map is ready.
     */
    private GoogleMap mMap;

    @Test
    public void serverSettingsGoInOneBatchOnCloseAndTheMapFollows() {
        // The guest's settings change on the shared server, so that the demo user keeps his.
        openMain("guest", "guest-token-0002");
        ListView menu = mMain.findViewById(R.id.menu_list);
        // Menu row 1 opens the map, whose markers are counted before any settings change.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        AppHost.waitFor("the map", () -> mMain.getCurrentContentFragment() instanceof GoogleMapFragment
                && mMain.getCurrentContentFragment().getView() != null);
        MapFragment mapFragment = (MapFragment) mMain.getCurrentContentFragment().getChildFragmentManager()
                .findFragmentById(R.id.map);
        // getMapAsync hands the map over through a callback, so the test waits both for mMap and
        // for markers to be placed.
        mapFragment.getMapAsync(map -> mMap = map);
        AppHost.waitFor("the markers", () -> mMap != null && !mMap.getMarkers().isEmpty());
        int markers = mMap.getMarkers().size();
        openSettings();
        // The baseline count; every later wait compares against it.
        int updates = propertyUpdates();
        Switch names = mMain.findViewById(R.id.switch_unit_names);
        // Unit names start on, so one click turns them off.
        assertTrue(names.isChecked());

        mMain.findViewById(R.id.map_layout).performClick();
        ListView layers = dialogList(false);
        assertEquals("Google Satellite", layers.getAdapter().getItem(3));
        // Row 3, Google Satellite, is picked as the map layer.
        layers.performItemClick(layers.getChildAt(3), 3, 3);
        names.performClick();
        // Picking a layer closes the list dialog.
        AppHost.waitFor("the dialog to close", () -> mMain.getFragmentManager().findFragmentByTag(ListDialogFragment.class.getName()) == null);
        // Nothing goes to the server while the screen is open.
        assertEquals(updates, propertyUpdates());

        // Leaving settings for the map is what sends the changes.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        // Two changed settings make two update calls.
        AppHost.waitFor("the batch", () -> propertyUpdates() == updates + 2);
        String batch = AppHost.server().lastParams("core/batch");
        // Only the two touched settings may appear: m_ml and m_un with their new values, and no
        // m_ui.
        assertTrue(batch, batch.contains("\"name\":\"m_ml\",\"value\":\"2\"") && batch.contains("\"name\":\"m_un\",\"value\":\"0\"")
                && !batch.contains("m_ui"));
        // 2 is GoogleMap.MAP_TYPE_SATELLITE, so the map took the layer picked above.
        AppHost.waitFor("the map layer", () -> mMap.getMapType() == 2);
        // With names off, the map holds fewer markers than before.
        assertTrue(mMap.getMarkers().size() < markers);
    }

    @Test
    public void aSettingChangedBackAfterTheAppReturnsIsSentToo() {
        openMain("guest", "guest-token-0002");
        openSettings();
        int updates = propertyUpdates();
        Switch names = mMain.findViewById(R.id.switch_unit_names);
        names.performClick();
        mMainHost.pause().stop(); // the user leaves the app: the change goes to the server
        AppHost.waitFor("the change", () -> propertyUpdates() == updates + 1);
        // restart then resume brings the same activity back, so names is still the live switch.
        mMainHost.restart().resume();
        // This click restores the starting value; it must still go out as a second update.
        names.performClick();
        mMainHost.pause().stop();
        AppHost.waitFor("the change back", () -> propertyUpdates() == updates + 2);
        // The last batch holds names back on.
        assertTrue(AppHost.server().lastParams("core/batch").contains("\"name\":\"m_un\",\"value\":\"1\""));
    }

    @Test
    public void localSettingsApplyAtOnce() {
        openMain("demo", AppHost.TOKEN);
        openSettings();
        // The flag starts clear.
        assertEquals(0, mMain.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mMain.findViewById(R.id.blockScreenLayout).performClick();
        ListView modes = dialogList(false);
        // Row 1 of the block-screen dialog sets keep-screen-on on the window at once.
        modes.performItemClick(modes.getChildAt(1), 1, 1);
        assertTrue((mMain.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        ((Switch) mMain.findViewById(R.id.switch_zoom_visibility)).performClick();
        // The zoom switch's value is stored locally right away.
        assertTrue(LocalSettings.isVisibleZoomControls(mMain));

        // The host has no codecs: every sound counts as playable, and the preview player is kept.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Every player the app creates is recorded, oldest first, so the first and the last can be
        // checked after the pick.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        mMain.findViewById(R.id.soundItemContainer).performClick();
        ListView sounds = dialogList(true);
        // Row 2 is the picked sound; its index becomes the stored setting and its name the
        // summary.
        sounds.performItemClick(sounds.getChildAt(2), 2, 2);
        // The player made when the dialog started, not playing at the pick, is released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // The newest player is the preview of the picked sound, and it is playing.
        assertTrue(players.get(players.size() - 1).isPlaying());
        assertEquals(2, LocalSettings.getNotificationSound(mMain));
        assertEquals("Chime", ((TextView) mMain.findViewById(R.id.soundValue)).getText().toString());
    }

    @Test
    public void pushSwitchAddsThenRemovesTheDeviceWhenTheScreenCloses() {
        openMain("demo", AppHost.TOKEN);
        // The device's registration id, by which its server entry is looked up.
        String device = PushUtils.getRegistrationId(mMain);
        // The first pass turns pushes on (the switch starts off); the second turns them off again.
        for (boolean on : new boolean[]{true, false}) {
            openSettings();
            Switch push = mMain.findViewById(R.id.switch_push_notifications);
            // The switch shows the state left by the previous pass.
            assertEquals(!on, push.isChecked());
            push.performClick();
            ListView menu = mMain.findViewById(R.id.menu_list);
            // Menu row 0 leaves settings, which is when the device is added or removed.
            menu.performItemClick(menu.getChildAt(0), 0, 0);
            // Waits until the entry's presence matches the pass: present after on, gone after off.
            AppHost.waitFor("the device on the server: " + on,
                    () -> (PushUtils.getUserApp(Session.getInstance().getCurrUser(), device) != null) == on);
        }
        // The removal goes out as a mobileApps plugin delete inside a batch.
        assertTrue(AppHost.server().lastParams("core/batch").contains("\"plugin\":\"mobileApps\",\"callMode\":\"delete\""));
    }

    /**
     * Same login steps as loginDemo in PushTest, but MainActivity is rebuilt from the started
     * intent with Robolectric.buildActivity, so mMainHost can drive its lifecycle.
     */
    private void openMain(String user, String token) {
        AppHost.addAccount(user, token);
        LoginActivity login = AppHost.launch(new Intent());
        AppHost.waitFor("the account list", () -> login.findViewById(R.id.accounts_list) != null
                && ((ListView) login.findViewById(R.id.accounts_list)).getChildCount() > 0);
        ListView accounts = login.findViewById(R.id.accounts_list);
        accounts.performItemClick(accounts.getChildAt(0), 0, 0);
        // A one-slot array lets the waitFor lambda hand the intent out.
        Intent[] main = new Intent[1];
        // The intent appears only once the login has finished asynchronously.
        AppHost.waitFor("the main screen", () -> (main[0] = shadowOf(AppHost.app()).getNextStartedActivity()) != null);
        mMainHost = Robolectric.buildActivity(MainActivity.class, main[0]).setup();
        mMain = mMainHost.get();
        ListView menu = mMain.findViewById(R.id.menu_list);
        // openSettings taps child 3, so at least four menu rows must be laid out.
        AppHost.waitFor("the menu", () -> menu.getChildCount() > 3);
    }

    private void openSettings() {
        ListView menu = mMain.findViewById(R.id.menu_list);
        // Row 3 of the side menu is settings; the wait also needs the fragment's view, because
        // tests look up switches right after.
        menu.performItemClick(menu.getChildAt(3), 3, 3);
        AppHost.waitFor("settings", () -> mMain.getCurrentContentFragment() instanceof SettingsFragment
                && mMain.getCurrentContentFragment().getView() != null);
    }

    private static int propertyUpdates() {
        // The server records each call by name; counting one name gives the update calls made so
        // far.
        return Collections.frequency(AppHost.server().calls(), "item/update_custom_property");
    }

    /** The list of the ListDialogFragment or, with sounds, of the SoundsDialogFragment, once shown. */
    private ListView dialogList(boolean sounds) {
        final ListView[] list = new ListView[1];
        AppHost.waitFor("the dialog", () -> {
            // The list dialog sits in the platform fragment manager under its class name, the
            // sounds dialog in the support manager under its simple name.
            DialogFragment choice = (DialogFragment) mMain.getFragmentManager().findFragmentByTag(ListDialogFragment.class.getName());
            AppCompatDialogFragment sound = (AppCompatDialogFragment) mMain.getSupportFragmentManager()
                    .findFragmentByTag(SoundsDialogFragment.class.getSimpleName());
            // The choice dialog's list is in its view, the sounds dialog's list in its Dialog;
            // either is null until created.
            list[0] = sounds ? (sound == null || sound.getDialog() == null ? null : (ListView) sound.getDialog().findViewById(R.id.soundsListView))
                    : (choice == null || choice.getView() == null ? null : (ListView) choice.getView().findViewById(R.id.dialog_list));
            // The list must have laid-out rows, since callers click getChildAt.
            return list[0] != null && list[0].getChildCount() > 0;
        });
        return list[0];
    }
}
