/*
 * Drives the app's push handling end to end under Robolectric. A JSON payload built by msg is
 * handed either to the FCM service or to the GCM broadcast receiver. The tests then check the rows
 * the notifications database keeps per server hash and user, the notifications posted, where a
 * tapped one leads, the pruning of old rows at start, and the device's registration on the server
 * after login. Static helpers log the demo account in through the login screen and read the
 * database and the notification manager. freshInstall clears the process-wide singletons before
 * and after each test, so stored rows don't carry over from one test to the next.
 */
package com.jalberix.wialon_client;

import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonObject;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.ui.LoginActivity;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.NotificationsFragment;
import com.jalberix.wialon_client.utils.PushUtils;
import com.wialon.core.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes handed to the app as the push services would, and the device's registration for them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Each test is a fresh install: the process-wide notifications database and Firebase app go. */
    @Before
    @After
    public void freshInstall() throws Exception {
        // Both singletons live in static fields, so reflection is the only way to drop them; the
        // field name depends on the class.
        for (Class<?> type : new Class<?>[]{NotificationsDbHelper.class, FirebaseApp.class}) {
            Field field = type.getDeclaredField(type == FirebaseApp.class ? "sDefault" : "mInstance");
            field.setAccessible(true);
            // The database helper is closed before its reference is dropped; the Firebase app is
            // only unset.
            if (field.get(null) instanceof NotificationsDbHelper) {
                ((NotificationsDbHelper) field.get(null)).close();
            }
            field.set(null, null);
        }
    }

    /**
     * Logs in as the demo user the way a user would: stores the account, opens the login screen,
     * waits until its list has a row, taps the first one and returns the MainActivity that tap
     * starts.
     */
    static MainActivity loginDemo() {
        AppHost.addAccount("demo", AppHost.TOKEN);
        LoginActivity login = AppHost.launch(new Intent());
        // The list fills asynchronously, and performItemClick below needs a laid-out child at
        // index 0.
        AppHost.waitFor("the account list", () -> login.findViewById(R.id.accounts_list) != null
                && ((ListView) login.findViewById(R.id.accounts_list)).getChildCount() > 0);
        ListView accounts = login.findViewById(R.id.accounts_list);
        accounts.performItemClick(accounts.getChildAt(0), 0, 0);
        return AppHost.nextActivity(MainActivity.class);
    }

    /**
     * The key that ties a push and its stored rows to this server: the hash of the server's base
     * URL, sent as "uh" in msg and passed to the database counts.
     */
    static int serverHash() {
        return AppHost.server().getBaseUrl().hashCode();
    }

    /** The data "msg" of a push about a unit at a point, for a user of the stand-in server. */
    static String msg(String user, long userId, String name, long unitId, String unit, double lat, double lon) {
        // Locale.US keeps the decimal point a dot, and %s prints the doubles through their
        // toString, so 13.40 comes out as 13.4 in "t", which the first test's expected text relies
        // on; "x" takes lon, "y" takes lat, and "tm" is in seconds.
        return String.format(Locale.US, "{\"t\":\"%s is at %s, %s\",\"cp\":{\"un\":\"%s\",\"ui\":%d,\"uh\":%d},"
                        + "\"p\":{\"nf\":\"%s\",\"uid\":%d,\"unm\":\"%s\",\"tm\":%d,\"x\":%s,\"y\":%s}}",
                unit, lat, lon, user, userId, serverHash(), name, unitId, unit, System.currentTimeMillis() / 1000, lon, lat);
    }

    static void fcmPush(String msg) {
        // The intent is shaped like a delivered FCM message: the messaging-event action with the
        // JSON payload as the "msg" string extra.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "42").putExtra("msg", msg);
        // create then startCommand runs the service's start path before fcmPush returns, so
        // callers can assert on rows and notifications right away.
        Robolectric.buildService(com.jalberix.wialon_client.fcm.PushService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Robolectric's view of the posted notifications; size() counts what the app has shown.
     */
    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The stored pushes for userId on this server, read through the same singleton the app writes
     * to.
     */
    static int rows(long userId) {
        return NotificationsDbHelper.getInstance(AppHost.app()).getNotificationsCount(serverHash(), userId);
    }

    @Test
    public void fcmPushIsStoredAndShownForTheActiveAccountAndOpensTheList() {
        // Logging in first makes demo the active account; the first two pushes differ from it in
        // user or in server.
        MainActivity main = loginDemo();
        FirebaseApp.initializeApp(AppHost.app());
        String push = msg("demo", 1, "Speeding", 101, "Truck 01", 52.52, 13.40);
        // A push for another user of the same server: it is stored under user 2, but nothing is
        // shown.
        fcmPush(msg("guest", 2, "Speeding", 101, "Truck 01", 52.52, 13.40));
        // The same demo push with its server hash swapped for another server's: it is stored under
        // that hash, and nothing is shown.
        fcmPush(push.replace("\"uh\":" + serverHash(), "\"uh\":12345"));
        assertEquals(1, rows(2));
        assertEquals(1, NotificationsDbHelper.getInstance(AppHost.app()).getNotificationsCount(12345, 1));
        // Neither push matches the active account, so the notification manager stays empty.
        assertEquals(0, notifications().size());

        fcmPush(push);
        assertEquals(1, rows(1));
        assertEquals(1, notifications().size());
        // The notification is looked up by id 1 in the shadow, and its text is the payload's "t".
        Notification shown = notifications().getNotification(1);
        assertEquals("Truck 01 is at 52.52, 13.4", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The content intent is a PendingIntent; its saved intent shows what a tap would start.
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        // Delivering the tap to the running MainActivity through onNewIntent must switch its
        // content to the notifications list, which holds the single stored row for the demo user.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, tapped);
        AppHost.waitFor("the notifications list", () -> main.getCurrentContentFragment() instanceof NotificationsFragment
                && ((ListView) main.findViewById(R.id.notifications_list)).getCount() == 1);
    }

    @Test
    public void pushesOlderThanThirtyDaysArePrunedAtStart() {
        FirebaseApp.initializeApp(AppHost.app());
        // In seconds, like the "tm" that msg writes.
        long now = System.currentTimeMillis() / 1000;
        for (int days : new int[]{31, 29}) {
            // Rewrites the timestamp to 31 and then 29 days back; for example, the first is now
            // minus 31 × 86400 = 2,678,400 seconds.
            fcmPush(msg("demo", 1, "Speeding", 101, "Truck 01", 52.52, 13.40).replaceAll("\"tm\":\\d+", "\"tm\":" + (now - days * 86400L)));
        }
        // Both rows are stored on arrival; the older one is expected to go only after login starts
        // the app.
        assertEquals(2, rows(1));
        loginDemo();
        // Pruning happens asynchronously, so the test polls until the 31-day row is gone and the
        // 29-day one remains.
        AppHost.waitFor("the 31 days old push to go", () -> rows(1) == 1);
    }

    @Test
    public void gcmPushGoesFromPushReceiverToPushService() throws Exception {
        loginDemo();
        // The broadcast a GCM delivery produces: message type "gcm" with the same "msg" payload
        // format as FCM.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "gcm")
                .putExtra("msg", msg("demo", 1, "Fuel drain", 102, "Van 02", 52.50, 13.30));
        // the system hands the broadcast to the receiver the manifest declares for it
        ActivityInfo receiver = AppHost.app().getPackageManager().queryBroadcastReceivers(push, 0).get(0).activityInfo;
        ((BroadcastReceiver) Class.forName(receiver.name).newInstance()).onReceive(AppHost.app(), push);
        // The receiver must have enqueued a job for the services PushService under its JOB_ID
        // rather than handling the push inline.
        JobInfo job = ((JobScheduler) AppHost.app().getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getPendingJob(com.jalberix.wialon_client.services.PushService.JOB_ID);
        assertEquals(com.jalberix.wialon_client.services.PushService.class.getName(), job.getService().getClassName());

        // the job scheduler runs the work
        Method work = com.jalberix.wialon_client.services.PushService.class.getDeclaredMethod("onHandleWork", Intent.class);
        // getDeclaredMethod plus setAccessible lets the test call onHandleWork whatever its
        // access.
        work.setAccessible(true);
        // The work runs on a created service instance with the same broadcast intent.
        work.invoke(Robolectric.buildService(com.jalberix.wialon_client.services.PushService.class).create().get(), push);

        // The first stored row for the demo user must carry the payload's unit id and notification
        // name.
        NotificationsDbHelper.Notification row = NotificationsDbHelper.getInstance(AppHost.app()).getNotifications(serverHash(), 1)[0];
        assertEquals(102L, (long) row.unitId);
        assertEquals("Fuel drain", row.notificationName);
        assertNotNull(notifications().getNotification(1));
    }

    @Test
    public void deviceRegistersForPushesAfterLogin() {
        MainActivity main = loginDemo();
        // The enable-notifications dialog comes up after login; the registration id is read once
        // it is there.
        AppHost.waitFor("the enable-notifications dialog",
                () -> main.getFragmentManager().findFragmentByTag("dialog_tag_ok_cancel") != null);
        String regId = PushUtils.getRegistrationId(main);
        assertTrue(regId.startsWith("YOUR_GCM_SENDER_ID:"));
        ((DialogFragment) main.getFragmentManager().findFragmentByTag("dialog_tag_ok_cancel"))
                .getDialog().findViewById(R.id.ok).performClick();

        // the user's mobile-app entries as the server answers them
        AppHost.waitFor("the entry on the server", () -> PushUtils.getUserApp(Session.getInstance().getCurrUser(), regId) != null);
        JsonObject entry = PushUtils.getUserApp(Session.getInstance().getCurrUser(), regId);
        // The server entry echoes the type "gcm" and, under "cp", the same user name and server
        // hash that a push payload carries.
        assertEquals("gcm", entry.getAsJsonObject("as").get("type").getAsString());
        assertEquals("demo", entry.getAsJsonObject("cp").get("un").getAsString());
        assertEquals(serverHash(), entry.getAsJsonObject("cp").get("uh").getAsInt());
    }
}
