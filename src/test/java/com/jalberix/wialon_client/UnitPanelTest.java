/*
 * Opens a unit's panel from the units list after a real login and checks its tabs: the info tab's
 * groups and copy on long press, the locator link, a day's events and the track of a tapped trip,
 * and the timeline with its per-unit filter slot. mMain is set by login on the first openUnit and
 * reused after that, so a test can leave a unit with back and open another. Row lookups wait and
 * scroll, because lists fill asynchronously and only laid-out children can be found or clicked.
 * map() waits for the content fragment's GoogleMap so drawn polylines can be read, and stop maps
 * track ends back to the STOPS waypoints.
 */
package com.jalberix.wialon_client;

import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.ui.LoginActivity;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.SecondaryMenuFragment;
import com.jalberix.wialon_client.ui.fragments.UnitsFragment;
import com.jalberix.wialon_client.ui.fragments.unit.UnitEventsFragment;
import com.jalberix.wialon_client.ui.fragments.unit.UnitInfoFragment;
import com.jalberix.wialon_client.ui.views.timeline.TimelineFragment;
import com.jalberix.wialon_client.ui.views.timeline.TimelineView;
import com.wialon.core.Session;
import com.wialon.item.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import it.sephiroth.android.library.widget.HListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The unit panel from the app's start: a tap on a unit in the units list opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnitPanelTest {
    /** Truck 01's waypoints in the server's data: each trip runs from one to the next. */
    private static final List<LatLng> STOPS = Arrays.asList(new LatLng(52.5200, 13.4000), new LatLng(52.5480, 13.4520),
            new LatLng(52.5105, 13.4790), new LatLng(52.4930, 13.4330));

    /**
     * Set by login on the first openUnit of a test; later calls reuse it.
     */
    private MainActivity mMain;

    @Test
    public void infoTabShowsTheServersFieldsSensorsAndCountersAndCopiesARowOnLongPress() {
        View panel = openUnit("Truck 01");
        // The panel header must show the unit's state before the tabs are read.
        AppHost.waitFor("the unit's state", () -> panel.findViewById(R.id.unit_info_above).isShown());
        // The info list lives inside the UnitInfoFragment's view; the info tab is then selected so
        // its rows lay out.
        ExpandableListView list = find(tab(UnitInfoFragment.class), ExpandableListView.class);
        tabs(panel).getTabWidget().getChildTabViewAt(SecondaryMenuFragment.TAB_INFO_POSITION).performClick();

        // Each group is expanded by tapping its header row, found by its title.
        expand(list, "Custom fields");
        // Custom fields show the server's values in the summary view.
        assertEquals("B-TR 101", text(row(list, "Plate"), R.id.summary));
        assertEquals("C-2024-17", text(row(list, "Contract"), R.id.summary));
        expand(list, "Sensors");
        // Sensor values arrive after the list does, so the test waits for one of them.
        AppHost.waitFor("the sensor values", () -> "27.6 V".equals(text(row(list, "Board voltage"), R.id.summary)));
        expand(list, "Counters");
        Unit truck = (Unit) Session.getInstance().getItem(101);
        // The expected text comes from the session's unit 101, Truck 01: its engine-hours counter
        // followed by " h".
        assertEquals(truck.getEngineHoursCounter() + " h", text(row(list, "Engine hours"), R.id.summary));

        // A long press on a row copies its summary, not its title.
        row(list, "Plate").performLongClick();
        assertEquals("B-TR 101", clipboard());
    }

    @Test
    public void locatorPutsALinkWithTheServersTokenOnTheClipboardAndIntoAShareChooser() {
        View panel = openUnit("Truck 01");
        panel.findViewById(R.id.button_locator).performClick();
        // The hour1 choice asks for one hour, which the request below carries as dur 3600 seconds
        // (60 × 60).
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.hour1).performClick();
        AppHost.waitFor("the link", () -> clipboard() != null);

        // \Q…\E quotes the base URL so its dots and slashes match literally; the token is 32
        // lowercase hex digits.
        assertTrue(clipboard(), clipboard().matches("\\Q" + AppHost.server().getBaseUrl() + "\\E/locator/index.html\\?t=[0-9a-f]{32}"));
        String request = AppHost.server().lastParams("token/update");
        // The token was made for Truck 01's id, 101, for one hour.
        assertTrue(request, request.contains("\"dur\":3600") && request.contains("\"items\":[101]"));
        Intent chooser = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a share intent whose text is the same link.
        assertEquals(clipboard(), chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void eventsOfAChosenDayListItsTripsAndATappedTripIsDrawnOnTheMap() {
        openUnit("Truck 01");
        View events = tab(UnitEventsFragment.class);
        HListView days = events.findViewById(R.id.daysListView);
        // The second-last entry of the days list is the day the trips are read from.
        int yesterday = days.getCount() - 2;
        // performItemClick needs the child view, whose index is the position minus the first
        // visible position.
        days.performItemClick(days.getChildAt(yesterday - days.getFirstVisiblePosition()), yesterday, yesterday);
        ListView list = events.findViewById(R.id.pinned_list);
        // More than four rows are needed, because row 4 is read below.
        AppHost.waitFor("yesterday's trips", () -> list.isShown() && list.getCount() > 4);

        // Truck 01 fills its tank at 06:00 UTC (fillAt 21600 in the server's data), 7:00AM in the demo user's zone (tz 3600)
        row(list, R.id.lls_time, "7:00AM");
        // the day summary, the parking before the first trip, the first trip, a parking, then the second trip
        View trip = row(list, 4);
        assertTrue(text(trip, R.id.trip_mileage), text(trip, R.id.trip_mileage).endsWith("km"));
        list.performItemClick(trip, 4, 4);
        GoogleMap map = map();
        // Tapping a trip draws its track as a polyline on the content fragment's map.
        AppHost.waitFor("the track on the map", () -> !map.getPolylines().isEmpty());

        List<LatLng> track = map.getPolylines().get(0).getPoints();
        // Both ends of the track must land on waypoints; stop throws if either one doesn't.
        LatLng from = stop(track.get(0));
        LatLng to = stop(track.get(track.size() - 1));
        // A trip runs to the next waypoint and wraps around: from index 3, (3 + 1) % 4 = 0, the
        // first stop.
        assertEquals(STOPS.get((STOPS.indexOf(from) + 1) % STOPS.size()), to);
    }

    @Test
    public void timelineShowsACheckedEventOnTheMapAndItsFilterSheetChangesASlotKeptForThatUnit() {
        View panel = openUnit("Truck 01");
        View timeline = tab(TimelineFragment.class);
        tabs(panel).getTabWidget().getChildTabViewAt(SecondaryMenuFragment.TAB_TIMELINE_POSITION).performClick();
        ViewGroup slots = timeline.findViewById(R.id.statistics);
        AppHost.waitFor("the statistics", () -> slots.isShown());
        // Slot 3 starts with nothing chosen; the test fills it below.
        assertEquals(Arrays.asList("Trips", "Fuel fillings", "Fuel thefts", "Not chosen"), names(slots));

        HListView days = timeline.findViewById(R.id.daysListView);
        // The same day choice as in the events test.
        int yesterday = days.getCount() - 2;
        days.performItemClick(days.getChildAt(yesterday - days.getFirstVisiblePosition()), yesterday, yesterday);
        ListView list = timeline.findViewById(R.id.timelineListView);
        // The day's row must have its trips bar laid out before the bar can be tapped.
        AppHost.waitFor("yesterday on the timeline", () -> list.isShown() && list.getChildCount() > 0 && trips((ViewGroup) list.getChildAt(0)) != null);
        trips((ViewGroup) list.getChildAt(0)).performClick();
        // A tapped bar lists its trips in a popup window; the list is searched for anywhere in its
        // content view.
        ListView popup = find(shadowOf(AppHost.app()).getLatestPopupWindow().getContentView(), ListView.class);
        AppHost.waitFor("the trips of the bar", () -> popup.getChildCount() > 0);
        popup.performItemClick(popup.getChildAt(0), 0, 0);
        GoogleMap map = map();
        AppHost.waitFor("the trip on the map", () -> !map.getPolylines().isEmpty());
        // eventCache reads 1 once the one picked event is on the map.
        assertEquals("1", text(panel, R.id.eventCache));

        slots.getChildAt(3).performClick();
        // The first support fragment is taken to be the filter sheet.
        AppHost.waitFor("the filter sheet", () -> !mMain.getSupportFragmentManager().getFragments().isEmpty());
        AppCompatDialogFragment sheet = (AppCompatDialogFragment) mMain.getSupportFragmentManager().getFragments().get(0);
        ListView events = sheet.getDialog().findViewById(R.id.filterListView);
        // Text id 0 matches rows that are themselves TextViews reading "Mileage".
        View mileage = row(events, 0, "Mileage");
        events.performItemClick(mileage, events.getPositionForView(mileage), 0);
        sheet.getDialog().cancel();
        AppHost.waitFor("the sheet to close", () -> mMain.getSupportFragmentManager().getFragments().isEmpty());
        // The choice lands in slot 3.
        assertEquals(Arrays.asList("Trips", "Fuel fillings", "Fuel thefts", "Mileage"), names(slots));

        // Back closes the panel so the units list can be tapped again.
        mMain.onBackPressed();
        openUnit("Van 02");
        // Van 02 shows the default slots, because the choice is kept for the unit it was made on.
        AppHost.waitFor("Van 02's slots", () -> names(slots).equals(Arrays.asList("Trips", "Fuel fillings", "Fuel thefts", "Not chosen")));
        mMain.onBackPressed();
        openUnit("Truck 01");
        // Back on Truck 01, its own Mileage choice returns.
        AppHost.waitFor("Truck 01's slots", () -> names(slots).equals(Arrays.asList("Trips", "Fuel fillings", "Fuel thefts", "Mileage")));
    }

    /** A bar of the timeline's trips slot (column 0). */
    private static View trips(ViewGroup day) {
        for (int i = 0; i < day.getChildCount(); i++) {
            // Bars are children of a day's row, and the LayoutParams position is the slot column,
            // 0 for trips.
            if (((TimelineView.LayoutParams) day.getChildAt(i).getLayoutParams()).position == 0) {
                return day.getChildAt(i);
            }
        }
        // null while the row holds no trips bar, so callers can wait for one.
        return null;
    }

    /** From the app's start: the account, the launcher, a tap on the account, then a tap on the unit. */
    private View openUnit(String name) {
        if (mMain == null) {
            login();
        }
        // The units list is found through its fragment's tag, which is the class name.
        ListView units = mMain.getFragmentManager().findFragmentByTag(UnitsFragment.class.getName()).getView().findViewById(R.id.list);
        View unit = row(units, R.id.name, name);
        int position = units.getPositionForView(unit);
        // The item id is read from the adapter so the click matches what a real tap passes.
        units.performItemClick(unit, position, units.getItemIdAtPosition(position));
        View panel = mMain.getSecondaryMenuFragment().getView();
        // The panel view is reused across units, so the wait also checks that it names the
        // requested unit.
        AppHost.waitFor("the panel", () -> panel.isShown() && name.equals(text(panel, R.id.name)));
        return panel;
    }

    private void login() {
        AppHost.addAccount("demo", AppHost.TOKEN);
        LoginActivity login = AppHost.launch(new Intent());
        // The list must be shown and have adapter rows before its first child is tapped.
        AppHost.waitFor("the account list", () -> login.findViewById(R.id.accounts_list) != null
                && login.findViewById(R.id.accounts_list).isShown() && ((ListView) login.findViewById(R.id.accounts_list)).getCount() > 0);
        ListView accounts = login.findViewById(R.id.accounts_list);
        accounts.performItemClick(accounts.getChildAt(0), 0, 0);
        // nextActivity yields the MainActivity that the tap started.
        mMain = AppHost.nextActivity(MainActivity.class);
    }

    private static TabHost tabs(View panel) {
        // The panel's TabHost carries the framework id android.R.id.tabhost.
        return panel.findViewById(android.R.id.tabhost);
    }

    /** The view of the panel's tab of that type. */
    private View tab(Class<? extends Fragment> type) {
        View[] view = new View[1];
        AppHost.waitFor(type.getSimpleName(), () -> {
            // There is no break, so if several fragments of the type exist, the last one's view
            // wins; the wait lasts until one has a view.
            for (Fragment f : mMain.getFragmentManager().getFragments()) {
                if (type.isInstance(f)) {
                    view[0] = f.getView();
                }
            }
            return view[0] != null;
        });
        return view[0];
    }

    private GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) mMain.getCurrentContentFragment().getChildFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        AppHost.waitFor("the map", () -> map[0] != null);
        return map[0];
    }

    /** The waypoint the track point stands for, to the track's 1e-5 degrees. */
    private static LatLng stop(LatLng p) {
        for (LatLng s : STOPS) {
            // The tolerance is two units of the track's 1e-5 precision on each axis.
            if (Math.abs(s.latitude - p.latitude) < 2e-5 && Math.abs(s.longitude - p.longitude) < 2e-5) {
                return s;
            }
        }
        // A track point near no waypoint fails the test here.
        throw new AssertionError(p + " is no stop of the route");
    }

    private static void expand(ExpandableListView list, String group) {
        View row = row(list, group);
        // A tap on the group's header row, found by its title, expands it.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    private static View row(AbsListView list, String title) {
        // Titles are read from the R.id.title view of each row.
        return row(list, R.id.title, title);
    }

    /** The row whose view textId reads text, scrolled into sight. */
    private static View row(AbsListView list, int textId, String text) {
        View[] found = new View[1];
        AppHost.waitFor("a row '" + text + "'", () -> {
            // Only laid-out children are searched.
            for (int i = 0; i < list.getChildCount(); i++) {
                if (text.equals(text(list.getChildAt(i), textId))) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            // When nothing matches, the list scrolls so the last visible row becomes the first,
            // and at the end it jumps back to 0; the next wait round then searches again. For
            // example, with 10 rows and 0–5 visible it selects 5; once row 9 is visible, 10 < 10
            // fails and it returns to the top.
            list.setSelection(list.getLastVisiblePosition() + 1 < list.getCount() ? list.getLastVisiblePosition() : 0);
            return false;
        });
        return found[0];
    }

    /** The row at the adapter position, scrolled into sight. */
    private static View row(AbsListView list, int position) {
        // setSelection takes effect on a later layout pass, so the wait checks that the row has
        // reached the top.
        list.setSelection(position);
        AppHost.waitFor("row " + position, () -> list.getFirstVisiblePosition() == position && list.getChildCount() > 0);
        // The requested row is then child 0.
        return list.getChildAt(0);
    }

    private static List<String> names(ViewGroup slots) {
        // One name per slot, in order, with null where a slot has no name view.
        String[] names = new String[slots.getChildCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = text(slots.getChildAt(i), R.id.name);
        }
        return Arrays.asList(names);
    }

    /** The text of the view with that id in parent, or of parent itself for id 0. */
    private static String text(View parent, int id) {
        // With id 0, parent itself must be a TextView; the result is null when the id isn't found.
        TextView view = id == 0 ? (TextView) parent : parent.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first: the root is checked before its children, and the first match in child order
        // wins; the result is null if none matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) AppHost.app().getSystemService(Context.CLIPBOARD_SERVICE);
        // null while nothing has been copied, which the locator test waits on.
        return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }
}
