package com.jalberix.wialon_client;

import android.content.Intent;

import com.jalberix.wialon_client.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Another app hands the app an auth hash at a cold start (a class of its own: a fresh JVM, no session yet). */
@RunWith(RobolectricTestRunner.class)
public class AuthHashLoginTest {

    @Test
    public void authHashFromAnotherAppLogsIn() {
        Intent intent = new Intent()
                .putExtra("wialon_auth_hash_key", "demo-hash-0001")
                .putExtra("qa_url", AppHost.server().getBaseUrl());
        AppHost.launch(intent);
        assertEquals(4, LoginTest.unitCount(AppHost.nextActivity(MainActivity.class)));
    }
}
