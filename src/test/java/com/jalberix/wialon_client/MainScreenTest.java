/*
 * Robolectric tests of the main screen's units list, each starting from an account logged in
 * through the account list and ending with waits on the rows of the units fragment's ListView. A
 * `login` call adds the account and launches the app, then `tapAccount` taps the single account
 * row and returns the MainActivity controller. `units` finds the fragment by its class-name tag,
 * and `names` and `row` read the rows below the list's header views. All tests talk to the same
 * server through AppHost, so the unchecking test re-checks the unit before it ends, leaving the
 * guest's server-side choice as it found it.
 */
package com.jalberix.wialon_client;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.wialon_client.model.UnitState;
import com.jalberix.wialon_client.ui.LoginActivity;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.UnitsFragment;
import com.wialon.core.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On a tall screen, so that every unit's row is laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MainScreenTest {
    /**
     * The four units the demo user owns, in alphabetical order; rows are compared with `equals`,
     * so the list must show them in exactly this order.
     */
    private static final List<String> ALL = Arrays.asList("Car 03", "Trailer 04", "Truck 01", "Van 02");

    @Test
    public void listsTheServersUnitsByNameWithTheirStateAndSearchesThem() {
        View units = units(login("demo", AppHost.TOKEN));
        ListView list = units.findViewById(R.id.list);
        // The rows fill only after the server answers, so the test polls instead of asserting at
        // once.
        AppHost.waitFor("all units", () -> names(list).equals(ALL));
        // The truck's row is looked up again on every poll, since the list may rebind its children
        // between checks.
        AppHost.waitFor("the live state", () -> row(list, "Truck 01").findViewById(R.id.unit_info_above).getVisibility() == View.VISIBLE);
        View truck = row(list, "Truck 01");
        // `getCreatedFromResId` tells which drawable resource the background was built from, here
        // the green "time ago" badge.
        assertEquals(R.drawable.ago_green, shadowOf(truck.findViewById(R.id.last_message_time_ago).getBackground()).getCreatedFromResId());
        View trailer = row(list, "Trailer 04");
        // The trailer has no position, so its address reads "No position" and its whole row is
        // dimmed to alpha 0.3 (within 0.01).
        assertEquals("No position", ((TextView) trailer.findViewById(R.id.address)).getText().toString());
        assertEquals(0.3f, trailer.getAlpha(), 0.01f);

        ((EditText) units.findViewById(R.id.search)).setText("tR");
        // "tR" matches regardless of case: "Trailer 04" and "Truck 01" contain "tr", while "Car
        // 03" and "Van 02" do not.
        AppHost.waitFor("the search result", () -> names(list).equals(Arrays.asList("Trailer 04", "Truck 01")));
        units.findViewById(R.id.clearSearchImageView).performClick();
        AppHost.waitFor("all units again", () -> names(list).equals(ALL));
    }

    @Test
    public void uncheckedUnitLeavesTheListAndTheServersListAndStaysOutAfterANewLogin() {
        // The guest account, with its own token, owns only two of the server's units.
        View units = units(login("guest", "guest-token-0002"));
        ListView list = units.findViewById(R.id.list);
        AppHost.waitFor("guest's units", () -> names(list).equals(Arrays.asList("Car 03", "Truck 01")));
        View apply = units.findViewById(R.id.button_near_search);
        // The first tap switches the list into choosing mode, which shows one header view above
        // the same two rows.
        apply.performClick();
        AppHost.waitFor("the units to choose from", () -> list.getHeaderViewsCount() == 1 && names(list).size() == 2);
        // ListView positions count the header, so the row's position is its name index plus one;
        // if "Car 03" is name 0, its child and position are both 1.
        int car = names(list).indexOf("Car 03") + 1;
        list.performItemClick(list.getChildAt(car), car, 0);
        // The second tap on the same button applies the choice.
        apply.performClick();
        AppHost.waitFor("the chosen units", () -> names(list).equals(Arrays.asList("Truck 01")));
        // The server got the remaining units' ids as the property value, here just 101 for "Truck
        // 01".
        assertEquals("{\"itemId\":2,\"name\":\"m_monu\",\"value\":\"[101]\"}", AppHost.server().lastParams("item/update_custom_property"));

        // A fresh launch logs in again; the list must still leave out the unchecked car.
        AppHost.launch(new Intent());
        MainActivity again = AppHost.nextActivity(MainActivity.class);
        ListView listAgain = units(again).findViewById(R.id.list);
        AppHost.waitFor("the units after a new login", () -> names(listAgain).equals(Arrays.asList("Truck 01")));

        // check it again, which gives the server's list back to the tests that follow
        View applyAgain = units(again).findViewById(R.id.button_near_search);
        applyAgain.performClick();
        AppHost.waitFor("the units to choose from", () -> listAgain.getHeaderViewsCount() == 1 && names(listAgain).size() == 2);
        // Selecting all and applying puts the car back, so the next tests see the guest's full
        // list.
        units(again).findViewById(R.id.select_all).performClick();
        applyAgain.performClick();
        AppHost.waitFor("both units", () -> names(listAgain).equals(Arrays.asList("Car 03", "Truck 01")));
    }

    @Test
    public void logOutReturnsToTheAccountListAndItsAccountLogsInAgain() {
        MainActivity main = login("demo", AppHost.TOKEN);
        // The menu button container opens the menu that holds the logout entry.
        units(main).findViewById(R.id.menu_button_container).performClick();
        main.findViewById(R.id.logout).performClick();
        LoginActivity login = AppHost.nextActivity(LoginActivity.class);
        // Logging out must also clear the session id, not only show the login screen.
        assertNull(Session.getInstance().getId());
        // The same stored account, tapped again, must log in and load the full list.
        ListView list = units(tapAccount(login).get()).findViewById(R.id.list);
        AppHost.waitFor("all units", () -> names(list).equals(ALL));
    }

    @Test
    public void invalidSessionLogsInAgainWithTheAccountsToken() {
        MainActivity main = login("demo", AppHost.TOKEN);
        ListView list = units(main).findViewById(R.id.list);
        AppHost.waitFor("all units", () -> names(list).equals(ALL));
        // The old session id and adapter are kept, to tell the session and list after the re-login
        // apart from the ones before it.
        String sid = Session.getInstance().getId();
        ListAdapter before = list.getAdapter();
        AppHost.server().invalidateSessions();
        // A new, different session id appears without any user action once the server rejects the
        // old one.
        AppHost.waitFor("a new session", () -> Session.getInstance().getId() != null && !sid.equals(Session.getInstance().getId()));
        // The re-login used `token/login` with the stored account's token.
        assertTrue(AppHost.server().lastParams("token/login").contains("\"token\":\"" + AppHost.TOKEN + "\""));
        // A new adapter, compared by reference, shows the list was rebuilt for the new session.
        AppHost.waitFor("the list of the new session", () -> list.getAdapter() != before && names(list).equals(ALL));
        // The screen stays open instead of falling back to the login screen.
        assertFalse(main.isFinishing());
    }

    @Test
    public void unitStatesStopWhenTheScreenIsLeftWithinASecondOfComingBack() throws InterruptedException {
        AppHost.addAccount("demo", AppHost.TOKEN);
        ActivityController<MainActivity> host = tapAccount(AppHost.launch(new Intent()));
        // The states map is the service's live map; the test reads and clears that same object.
        Map<Long, UnitState> states = host.get().getEventsService().getUnitsStates();
        AppHost.waitFor("the units' states", () -> !states.isEmpty());
        // The screen is left, shown again and left once more in quick succession, which is the
        // case the test name covers.
        host.pause().resume().pause();
        // Real time passes as well as looper time, since the server and network work are not
        // driven by the paused main looper.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Cleared after the delayed stop has had its two seconds; any update arriving from now on
        // would refill the map.
        states.clear();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(states.isEmpty());
        // Resuming must start the updates again, refilling the cleared map.
        host.resume();
        AppHost.waitFor("the states again", () -> !states.isEmpty());
    }

    /** From the app's start: the account, the launcher, a tap on the account in the list. */
    private static MainActivity login(String user, String token) {
        AppHost.addAccount(user, token);
        // `AppHost.launch` returns the login screen here, whose account list `tapAccount` then
        // taps.
        return tapAccount(AppHost.launch(new Intent())).get();
    }

    private static ActivityController<MainActivity> tapAccount(LoginActivity login) {
        // A one-element array lets the lambda store the found list for use after the wait, since a
        // lambda cannot assign a local variable.
        ListView[] accounts = new ListView[1];
        // The wait requires exactly one shown row, so the account to tap is always child 0.
        AppHost.waitFor("the account list", () -> (accounts[0] = login.findViewById(R.id.accounts_list)) != null
                && accounts[0].isShown() && accounts[0].getChildCount() == 1);
        accounts[0].performItemClick(accounts[0].getChildAt(0), 0, 0);
        // A controller rather than the activity is returned, so a test can drive the lifecycle
        // with pause and resume.
        return AppHost.nextHost(MainActivity.class);
    }

    private static View units(MainActivity main) {
        return main.getFragmentManager().findFragmentByTag(UnitsFragment.class.getName()).getView();
    }

    /** The names of the rows the list shows, below its header views. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Child indices equal list positions only while the first row is on screen; the tall
        // screen configured above keeps every row laid out.
        for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static View row(ListView list, String name) {
        // Maps a name's index back to a child index by adding the header count, the reverse of
        // what `names` skips.
        return list.getChildAt(names(list).indexOf(name) + list.getHeaderViewsCount());
    }
}
