package com.jalberix.wialon_client.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.firebase.FirebaseApp;
import com.jalberix.wialon_client.services.PushService;

public class PushReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // PushService gets work only when getInstance throws IllegalStateException, meaning no
        // default FirebaseApp exists.
        try {
            FirebaseApp.getInstance();
        } catch (IllegalStateException e) {
            // Points the intent explicitly at PushService. enqueueWork needs the same job id, JOB_ID,
            // for every call to this service.
            intent.setComponent(new ComponentName(context.getPackageName(), PushService.class.getName()));
            JobIntentService.enqueueWork(context, PushService.class, PushService.JOB_ID, intent);
        }
    }
}
