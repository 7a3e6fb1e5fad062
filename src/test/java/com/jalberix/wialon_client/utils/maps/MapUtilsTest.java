/*
 * Verifies that MapUtils.getServerSdkUrl prefers a "qa_url" string extra in the activity's
 * launching intent over the account URL it is given, and returns that account URL when the intent
 * carries no such extra.
 */
package com.jalberix.wialon_client.utils.maps;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MapUtilsTest {

    @Test
    public void serverUrlTakesQaUrlBeforeTheAccountUrl() {
        Intent intent = new Intent().putExtra("qa_url", "http://127.0.0.1:1");
        Activity withQa = Robolectric.buildActivity(Activity.class, intent).get();
        Activity plain = Robolectric.buildActivity(Activity.class, new Intent()).get();

        assertEquals("http://127.0.0.1:1", MapUtils.getServerSdkUrl(withQa, "http://account"));
        assertEquals("http://account", MapUtils.getServerSdkUrl(plain, "http://account"));
    }
}
