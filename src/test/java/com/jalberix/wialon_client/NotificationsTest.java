/*
 * Tests the notifications list and its links into the map and units, using PushTest's helpers.
 * Before each test the app is reset to a fresh install, Firebase is initialised and two pushes for
 * the demo user are delivered. The demo user then logs in, and the setup waits until the menu
 * badge reads 2. `openFromTheMenu` taps the notifications menu row and waits for the two-row list
 * and the hidden badge. `tabs` and `openTab` read and tap the tab strip past its leading spacer,
 * and `rowText` waits for a row before reading it. The reset runs again after each test.
 */
package com.jalberix.wialon_client;

import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.FirebaseApp;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.adapters.TabListAdapter;
import com.jalberix.wialon_client.ui.fragments.NotificationPreviewFragment;
import com.jalberix.wialon_client.ui.fragments.UnitPreviewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.sephiroth.android.library.widget.HListView;

import static com.jalberix.wialon_client.PushTest.fcmPush;
import static com.jalberix.wialon_client.PushTest.msg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The notifications list, from the menu row, with pushes the app received for the demo user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest {
    private MainActivity mMain;

    /** Two pushes reach the app before the demo user logs in for the first time. */
    @Before
    public void twoPushesThenLogin() throws Exception {
        // The reset is an instance method of PushTest, so a new instance is made just to call it.
        new PushTest().freshInstall();
        // Firebase must be initialised before any push is delivered.
        FirebaseApp.initializeApp(AppHost.app());
        // Truck 01 (unit 101) gets a Speeding push at 52.53, 13.42 and Van 02 (unit 102) a
        // Geofence push at 52.505, 13.36; these values reappear in the row texts and the marker
        // checked below.
        fcmPush(msg("demo", 1, "Speeding", 101, "Truck 01", 52.53, 13.42));
        fcmPush(msg("demo", 1, "Geofence", 102, "Van 02", 52.505, 13.36));
        mMain = PushTest.loginDemo();
        // Both pushes arrived before the first login and are still unread.
        AppHost.waitFor("the unread badge", () -> "2".equals(badge().getText().toString()));
    }

    @After
    public void resetFirebase() throws Exception {
        new PushTest().freshInstall();
    }

    private TextView badge() {
        // Menu row 2 is the notifications row, and its count view is the unread badge.
        return ((ListView) mMain.findViewById(R.id.menu_list)).getChildAt(2).findViewById(R.id.count);
    }

    private void openFromTheMenu() {
        ListView menu = mMain.findViewById(R.id.menu_list);
        menu.performItemClick(menu.getChildAt(2), 2, 2);
        // Opening the list marks everything read, so the badge hides.
        AppHost.waitFor("the list", () -> list().getCount() == 2);
        AppHost.waitFor("the badge to clear", () -> badge().getVisibility() == View.GONE);
    }

    private ListView list() {
        return mMain.findViewById(R.id.notifications_list);
    }

    private List<String> tabs() {
        HListView tabs = mMain.findViewById(R.id.units_list);
        List<String> names = new ArrayList<>();
        // the strip shows only the tabs that fit; its adapter holds them all, between two spacers
        for (int i = 1; i < tabs.getCount() - 1; i++) {
            names.add(((TabListAdapter.TabListItem) tabs.getItemAtPosition(i)).getName());
        }
        return names;
    }

    private void openTab(int index) {
        HListView tabs = mMain.findViewById(R.id.units_list);
        // position 0 is the strip's leading spacer
        tabs.performItemClick(null, index + 1, index + 1);
    }

    private String rowText(int position) {
        // Rows appear only after layout, so the child is waited for before it is read.
        AppHost.waitFor("row " + position, () -> list().getChildCount() > position);
        return ((TextView) list().getChildAt(position).findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void listFromTheMenuShowsPushesByUnitAndByName() {
        openFromTheMenu();
        assertEquals(Arrays.asList("All units", "Truck 01", "Van 02"), tabs());
        openTab(1);
        AppHost.waitFor("the Truck 01 tab", () -> list().getCount() == 1);
        // In a unit's tab the row text includes the push's title.
        assertEquals("Speeding Truck 01 is at 52.53, 13.42", rowText(0));

        ((RadioButton) mMain.findViewById(R.id.byNotifications)).setChecked(true);
        // Switching to grouping by notification replaces the unit tabs with one tab per title,
        // sorted by name.
        AppHost.waitFor("the names", () -> tabs().equals(Arrays.asList("All notifications", "Geofence", "Speeding")));
        openTab(1);
        AppHost.waitFor("the Geofence tab", () -> list().getCount() == 1);
        // In the Geofence tab the row text reads without the title.
        assertEquals("Van 02 is at 52.505, 13.36", rowText(0));
    }

    @Test
    public void unitButtonOpensTheUnitsTabAndMarksOnlyItsRowsRead() {
        ListView units = mMain.findViewById(R.id.list);
        View[] button = new View[1];
        // The units list fills after login, so each poll rescans its children for Truck 01's row
        // and its button.
        AppHost.waitFor("Truck 01's Notifications button", () -> {
            for (int i = 0; i < units.getChildCount(); i++) {
                TextView name = units.getChildAt(i).findViewById(R.id.name);
                if (name != null && "Truck 01".equals(name.getText().toString())) {
                    button[0] = units.getChildAt(i).findViewById(R.id.button_notifications);
                }
            }
            // The button must also be enabled, not just present, before it is clicked.
            return button[0] != null && button[0].isEnabled();
        });
        button[0].performClick();
        AppHost.waitFor("the Truck 01 tab", () -> list() != null && list().getCount() == 1);
        assertEquals("Speeding Truck 01 is at 52.53, 13.42", rowText(0));
        // Only the truck's push is marked read, so the badge drops to 1 for the van's.
        AppHost.waitFor("the badge to count Van 02's push", () -> "1".equals(badge().getText().toString()));
    }

    @Test
    public void swipeLeftDeletesTheRow() {
        openFromTheMenu();
        View row = list().getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        // The swipe starts 10 pixels from the list's right edge.
        float from = list().getWidth() - 10;
        long down = SystemClock.uptimeMillis();
        for (int step = 0; step <= 10; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Eleven events 20 ms apart, a down, nine moves and an up, each moving left by 9% of
            // the start; the last lands at 10% of the start x.
            list().dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, action, from - step * from / 10 * 0.9f, y, 0));
        }
        AppHost.waitFor("the row to go", () -> list().getCount() == 1);
        // `PushTest.rows(1)` must report one remaining as well, not just the adapter.
        assertEquals(1, PushTest.rows(1));
    }

    @Test
    public void rowShowsItsPreviewOnTheMapAndTheUnitFromItsName() {
        openFromTheMenu();
        // The row order is not fixed, so the truck's row is found by its text.
        int truck = rowText(0).contains("Truck 01") ? 0 : 1;
        String text = rowText(truck);
        list().performItemClick(list().getChildAt(truck), truck, list().getItemIdAtPosition(truck));
        AppHost.waitFor("the preview", () -> mMain.getCurrentOverlayContentFragment() instanceof NotificationPreviewFragment);
        View preview = mMain.getFragmentManager().findFragmentByTag(NotificationPreviewFragment.class.getName()).getView();
        TextView previewText = preview.findViewById(R.id.text);
        // The preview shows part of the row's text.
        assertTrue(text.contains(previewText.getText().toString()));

        MapFragment map = (MapFragment) mMain.getCurrentContentFragment().getChildFragmentManager().findFragmentById(R.id.map);
        List<LatLng> markers = new ArrayList<>();
        AppHost.waitFor("the marker", () -> {
            // Marker positions are collected again on every poll; repeats in the list do not
            // matter, since only `contains` is checked.
            map.getMapAsync(googleMap -> {
                for (Marker marker : googleMap.getMarkers()) {
                    markers.add(marker.getPosition());
                }
            });
            // The marker stands at the truck's push position, not at the unit's current one.
            return markers.contains(new LatLng(52.53, 13.42));
        });

        Spanned spanned = (Spanned) previewText.getText();
        // The preview text carries a clickable span, and its first span opens the unit's preview.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(previewText);
        AppHost.waitFor("the unit preview", () -> mMain.getFragmentManager()
                .findFragmentByTag(UnitPreviewFragment.class.getName()) != null);
    }
}
