package com.jalberix.wialon_client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.jalberix.wialon_client.ui.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccountManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import trackingserver.TrackingServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Hosts the app as a phone would under Robolectric: the tracking-server stand-in on loopback, an account for it
 * in the host's account store (as the sign-in app leaves it), and the manifest's launcher.
 */
public class AppHost {
    public static final String TOKEN = "demo-token-0001";
    private static TrackingServer sServer;
    private static Application sServerApp;

    /** One server per test (a test has its own application): what a test changes on the server stays in it. */
    public static synchronized TrackingServer server() {
        if (sServer == null || sServerApp != app()) {
            if (sServer != null) {
                sServer.stop();
            }
            sServer = new TrackingServer(0);
            sServer.start();
            sServerApp = app();
        }
        return sServer;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static Account addAccount(String user, String token) {
        String type = app().getString(R.string.wialon_account_type);
        Account account = new Account(user + "\\127.0.0.1", type);
        AccountManager manager = AccountManager.get(app());
        ShadowAccountManager accounts = shadowOf(manager);
        accounts.addAuthenticator(type);
        accounts.addAccount(account);
        manager.setUserData(account, "key_base_url_extra", server().getBaseUrl());
        manager.setAuthToken(account, "token_type_full_access", token);
        return account;
    }

    public static LoginActivity launch(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Runs the main looper (its clock too) until the condition holds; the SDK answers on its own threads. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the next activity the app starts and starts it the way the host would. */
    public static <T extends Activity> T nextActivity(Class<T> type) {
        return nextHost(type).get();
    }

    /** As nextActivity, with the controller that takes the activity through its life cycle. */
    public static <T extends Activity> ActivityController<T> nextHost(Class<T> type) {
        final Intent[] next = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> {
            next[0] = shadowOf(app()).getNextStartedActivity();
            return next[0] != null && type.getName().equals(next[0].getComponent().getClassName());
        });
        return Robolectric.buildActivity(type, next[0]).setup();
    }
}
