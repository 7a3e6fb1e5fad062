/*
 * Covers the account list on LoginActivity. A tapped account logs in and becomes the one used on
 * later starts. A token the server refuses keeps the login screen. Swiping a row left and
 * confirming removes that account and sends its token to token/update. accountList waits for
 * laid-out rows because the taps and the swipe need real row views, and unitCount is also used by
 * the auth-hash test.
 */
package com.jalberix.wialon_client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.jalberix.wialon_client.ui.LoginActivity;
import com.jalberix.wialon_client.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static ListView accountList(LoginActivity login) {
        AppHost.waitFor("the account list", () -> login.findViewById(R.id.accounts_list) != null
                && ((ListView) login.findViewById(R.id.accounts_list)).getChildCount() > 0);
        return login.findViewById(R.id.accounts_list);
    }

    /**
     * Package-private so AuthHashLoginTest can count the units after its own login.
     */
    static int unitCount(MainActivity main) {
        AppHost.waitFor("the unit list", () -> main.findViewById(R.id.list) != null
                && ((ListView) main.findViewById(R.id.list)).getCount() > 0);
        return ((ListView) main.findViewById(R.id.list)).getCount();
    }

    @Test
    public void tappedAccountLogsInAndThenLogsInByItself() {
        AppHost.addAccount("demo", AppHost.TOKEN);
        ListView accounts = accountList(AppHost.launch(new Intent()));
        accounts.performItemClick(accounts.getChildAt(0), 0, 0);
        assertEquals(4, unitCount(AppHost.nextActivity(MainActivity.class)));

        // the tapped account is now the app's active one: the next start logs in without the list
        LoginActivity again = AppHost.launch(new Intent());
        assertEquals(4, unitCount(AppHost.nextActivity(MainActivity.class)));
        // This second launch finishes without ever laying out its account list.
        assertTrue(again.isFinishing());
        assertEquals(null, again.findViewById(R.id.accounts_list));
    }

    @Test
    public void refusedTokenKeepsTheLoginScreen() {
        // The server refuses this token, so the login must fail.
        AppHost.addAccount("demo", "no-such-token");
        LoginActivity login = AppHost.launch(new Intent());
        ListView accounts = accountList(login);
        accounts.performItemClick(accounts.getChildAt(0), 0, 0);
        // Waits until the server has seen token/login and the list is enabled again, which marks
        // the end of the failed attempt.
        AppHost.waitFor("the failed login to end", () -> AppHost.server().calls().contains("token/login")
                && accountList(login).isEnabled());
        assertFalse(login.isFinishing());
    }

    @Test
    public void swipedAndConfirmedAccountIsRevokedAndRemoved() {
        AppHost.addAccount("demo", AppHost.TOKEN);
        Account guest = AppHost.addAccount("guest", "guest-token-0002");
        LoginActivity login = AppHost.launch(new Intent());
        ListView accounts = accountList(login);
        // The guest row is second because it was added second.
        View guestRow = accounts.getChildAt(1);
        swipeLeft(accounts, guestRow);
        AppHost.waitFor("the confirm dialog", () -> login.getFragmentManager().findFragmentByTag("dialog_tag_ok_cancel") != null);
        DialogFragment dialog = (DialogFragment) login.getFragmentManager().findFragmentByTag("dialog_tag_ok_cancel");
        dialog.getDialog().findViewById(R.id.ok).performClick();

        AccountManager am = AccountManager.get(login);
        AppHost.waitFor("the account to go", () -> am.getAccountsByType(guest.type).length == 1);
        // Removing the account sends its token to token/update.
        assertTrue(AppHost.server().lastParams("token/update").contains("guest-token-0002"));
        // The remaining account is named user, a backslash, then the server host.
        assertEquals("demo\\127.0.0.1", am.getAccountsByType(guest.type)[0].name);
    }

    /**
     * Presses at 80% of the list's width on the row's middle, then makes ten moves 10 ms apart,
     * each a tenth of that distance further left, and lifts at x 0 after 120 ms. For a list 1000
     * wide, the press is at x 800 and each move goes 80 further left.
     */
    private static void swipeLeft(View list, View row) {
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() * 0.8f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * x / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 0, y, 0));
    }
}
