/*
 * Receives Firebase data messages and parses the JSON carried in the "msg" entry. Every message
 * whose payload has a "t" field is stored through NotificationsDbHelper. A status-bar notification
 * is then shown only when the message names the user of the active account. updateNotification
 * rebuilds one inbox-style notification per user from unread stored rows, so the database insert
 * must happen before it runs for the new row to appear. onNewToken hands each new registration
 * token to PushUtils, and both callbacks stop quietly when fetching the default FirebaseApp throws
 * IllegalStateException.
 */
package com.jalberix.wialon_client.fcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalberix.internal.oauth_android.WialonAccountGeneral;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.PushUtils;
import com.jalberix.wialon_client.utils.UIUtils;

import java.util.Map;

/*
 * handling push, registration and receiving data
 */

public class PushService extends FirebaseMessagingService {

    /**
     * Value of the notification-sound setting that means no custom sound is attached, so the
     * builder gets no setSound call and the channel keeps its default sound.
     */
    private static final int NO_SOUND = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String,String> data = remoteMessage.getData();
        // IllegalStateException, thrown for example by FirebaseApp.getInstance when no default app
        // is initialized, is caught below and ends handling without storing or showing anything.
        try {
            FirebaseApp instance = FirebaseApp.getInstance();
            // Messages without data entries are ignored entirely.
            if (!data.isEmpty()) {
                Object msg = data.get("msg");
                String msgContent = msg.toString();
                JsonParser parser = new JsonParser();
                JsonElement msgContentElement = parser.parse(msgContent);
                if (msgContentElement.isJsonObject()) {
                    JsonObject payload = msgContentElement.getAsJsonObject();
                    if (payload != null) {
                        JsonObject contentJsonJObject = payload.getAsJsonObject();
                        // The "t" field is the push name; a payload without it is neither stored
                        // nor shown.
                        if (contentJsonJObject.has("t")) {
                            String pushName = payload.get("t").getAsString();
                            String pushParams = "";
                            String pushInitiator = "";
                            String textForStatusBarNotification = "";

                            // Fallback timestamp in seconds, replaced by p.tm when present; for
                            // example 1700000000123 ms becomes 1700000000.
                            long pushTime = System.currentTimeMillis() / 1000L;

                            Long pushResourceId = null;
                            Long initiatorUserId = null;
                            String initiatorUserName = null;
                            int initiatorBaseUrlSignature = 0;
                            // "cp" describes the initiating user: its whole JSON text is stored,
                            // "un" and "ui" feed the account match below, and "uh" stays 0 when
                            // absent.
                            JsonElement cp = payload.get("cp");
                            if (cp != null && cp.isJsonObject()) {
                                pushInitiator = cp.toString();
                                // name of pushInitiator user
                                if (cp.getAsJsonObject().has("un")) {
                                    initiatorUserName = cp.getAsJsonObject().get("un").getAsString();
                                }
                                // id of pushInitiator user
                                if (cp.getAsJsonObject().has("ui")) {
                                    initiatorUserId = cp.getAsJsonObject().get("ui").getAsLong();
                                }
                                if (cp.getAsJsonObject().has("uh")) {
                                    initiatorBaseUrlSignature = cp.getAsJsonObject().get("uh").getAsInt();
                                }
                            }
                            // The raw JSON text of "p" is stored even when it is not an object;
                            // only an object supplies the display text "nf", the resource id "uid"
                            // and the time "tm".
                            JsonElement p = payload.get("p");
                            if (payload.has("p") && p != null) {
                                pushParams = p.toString();

                                if (p.isJsonObject()) {
                                    if (p.getAsJsonObject().has("nf")) {
                                        textForStatusBarNotification = p.getAsJsonObject().get("nf").getAsString();
                                    }
                                    if (p.getAsJsonObject().has("uid")) {
                                        pushResourceId = p.getAsJsonObject().get("uid").getAsLong();
                                    }
                                    if (p.getAsJsonObject().has("tm")) {
                                        pushTime = p.getAsJsonObject().get("tm").getAsLong();
                                    }
                                }
                            }
                            // The row is stored before any account check, so messages for other
                            // users are kept in the database even though no notification is shown
                            // for them.
                            NotificationsDbHelper.getInstance(this)
                                    .insertNotification(initiatorBaseUrlSignature, initiatorUserId, pushResourceId, pushName, pushParams, pushInitiator,
                                            textForStatusBarNotification, pushTime);

                            Account activeAccount =
                                    WialonAccountGeneral.getAppActiveAccount(this,getString(R.string.wialon_account_type));
                            if (activeAccount != null && activeAccount.name != null){
                                String activeAccountShortName = activeAccount.name;
                                // Only the part of the account name before the first backslash is
                                // compared, so "ops\fleet" is matched as "ops"; the regex "\\\\"
                                // stands for one literal backslash.
                                if (activeAccountShortName.contains("\\")){
                                    activeAccountShortName = activeAccountShortName.split("\\\\")[0];
                                }
                                if (initiatorUserName != null && initiatorUserId != null
                                        && activeAccountShortName.equals(initiatorUserName)) {
                                    // A signature of 0, meaning "uh" was absent, matches any
                                    // server; otherwise it must equal the hashCode of the base URL
                                    // stored in the account's "key_base_url_extra" user data.
                                    if (initiatorBaseUrlSignature == 0 || initiatorBaseUrlSignature
                                            == AccountManager.get(this).getUserData(activeAccount, "key_base_url_extra").hashCode()) {
                                        updateNotification(initiatorBaseUrlSignature, initiatorUserId,initiatorUserName);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (IllegalStateException e) {
        }
    }

    /*
    * Called when registered
    * */
    @Override
    public void onNewToken(String regId) {
        // The token is stored only when the default FirebaseApp can be obtained; otherwise the
        // IllegalStateException is swallowed and nothing is saved.
        super.onNewToken(regId);
        try {
            FirebaseApp instance = FirebaseApp.getInstance();
            PushUtils.storeFcmRegistrationId(this, regId);
        } catch (IllegalStateException e) {
        }
    }

    /**
     * updates one or (if already exist) more notifications in notification panel
     * visual similar to Gmail android app notification style
     */
    @SuppressWarnings("deprecation")
    private void updateNotification(int initiatorBaseSignature, Long userId, String userName){
        // Rebuilds a single inbox-style notification from up to 20 unread stored rows.
        // userId must be non-null because it is unboxed for the count and used as the
        // notification id. A repeat call with the same id replaces the shown notification.
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        String summaryText;
        // preparing pending intent, which will load activity, when notification touched
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("push_notification_show", true);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and
        // replace its extras, so tapping any user's notification opens MainActivity the same way,
        // with push_notification_show set.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(userName);
        String firstLine = null;

        // At most 20 unread rows become inbox lines, and the text of the first returned row also
        // serves as the collapsed content text; with no rows firstLine stays null.
        NotificationsDbHelper.Notification[] notifications =
                NotificationsDbHelper.getInstance(this).getUnreadNotifications(
                        initiatorBaseSignature, userId,20);
        if (notifications != null) {
            for (NotificationsDbHelper.Notification n : notifications) {
                if (firstLine == null){
                    firstLine = n.text;
                }
                inboxStyle.addLine(n.text);
            }
        }
        summaryText = getString(R.string.app_name);
        inboxStyle.setSummaryText(summaryText);

        // The count is queried separately from the 20-row list, so with 35 unread rows the badge
        // number is 35 while only 20 lines are shown.
        int count = NotificationsDbHelper.getInstance(this).getUnreadNotificationsCount(initiatorBaseSignature,userId.longValue());

        builder =
                new NotificationCompat.Builder(this,"notifications_channel")
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_large))
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(userName)
                        .setStyle(inboxStyle)
                        .setColor(getResources().getColor(R.color.main_white))
                        .setNumber(count)
                        .setAutoCancel(true)
                        .setVibrate(new long[]{300, 300})
                        .setContentText(firstLine)
                        .setContentIntent(pendingIntent);

        Uri uri = null;

        int sound = LocalSettings.getNotificationSound(this);
        if (sound != NO_SOUND){
            int soundRawResource = UIUtils.getSoundRawResource(this, sound);
            if (soundRawResource != 0){
                uri = Uri.parse("android.resource://" + getPackageName() + "/" + soundRawResource);
            }
        }

        if (uri != null) {
            builder.setSound(uri);
        }

        // From Android O onward notifications are posted through a channel, so one is created with
        // the builder's id "notifications_channel" at high importance, carrying the custom sound
        // when one was resolved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.app_name);
            NotificationChannel channel = null;
            if (notificationManager != null) {
                channel = new NotificationChannel("notifications_channel", name, NotificationManager.IMPORTANCE_HIGH);
                if (uri != null) {
                    channel.setSound(uri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                }
                notificationManager.createNotificationChannel(channel);
            }
        }
        Notification notification = builder.build();
        // The notification id is the user id narrowed to int, which keeps its low 32 bits, so each
        // user has a single notification slot.
        notificationManager.notify(userId.intValue(), notification);
    }



}
