/*
 * Re-broadcasts any received intent as the RESTORE_SERVICE_STATE action, with
 * FLAG_INCLUDE_STOPPED_PACKAGES so that receivers in stopped packages also get it.
 */
package com.jalberix.wialon_client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RestoreTrackerStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent restoreServiceState = new Intent("com.jalberix.wiatag.RESTORE_SERVICE_STATE");
        restoreServiceState.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(restoreServiceState);
    }
}
