/*
 * Receives push messages delivered as intents, parses the JSON text under the "msg" extra, stores
 * each parsed message in the local notifications database, and, when the push matches the active
 * account's user and server, rebuilds one inbox-style system notification from the stored unread
 * rows. onHandleWork does the parsing and storage, then calls updateNotification.
 * updateNotification reads back up to 20 unread rows and the unread count, applies the chosen
 * sound, creates the channel on Android O and later, and posts the notification. Storage happens
 * before the account check, so pushes for other users are still recorded but not shown.
 */
package com.jalberix.wialon_client.services;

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
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalberix.internal.oauth_android.WialonAccountGeneral;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.UIUtils;

public class PushService extends JobIntentService {

    /**
     * JobIntentService expects one fixed job id per service class whenever work is enqueued for
     * it.
     */
    public static final int JOB_ID = 101;
    /**
     * Sound setting value meaning no custom sound; the builder is then left with no sound set.
     */
    private static final int NO_SOUND = 0;

    @Override
    protected void onHandleWork(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Only a non-empty extras bundle is handled, and send-error and deleted message types are
        // dropped without any action.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // A missing "msg" extra defaults to "{}", which parses to an object without "t",
                // so nothing is stored or shown.
                String json = extras.getString("msg", "{}");

                JsonParser parser = new JsonParser();
                JsonElement msgElement = parser.parse(json);
                if (msgElement.isJsonObject()) {
                    JsonObject msgObject = msgElement.getAsJsonObject();
                    // The "t" value is required; without it the push is neither stored nor
                    // displayed.
                    if (msgObject != null && msgObject.getAsJsonObject().has("t")) {
                        JsonElement element;
                        String type = msgObject.get("t").getAsString();
                        // These defaults carry through when "cp" or its fields are absent: a null
                        // userName or userId makes the display check below fail, and a urlHash of
                        // 0 matches any server.
                        String customParams = "";
                        Long userId = null;
                        String userName = null;
                        int urlHash = 0;
                        element = msgObject.get("cp");
                        if (element != null && element.isJsonObject()) {
                            // The whole "cp" object is kept as JSON text for the database, as well
                            // as the three values read from it.
                            customParams = element.toString();

                            if (element.getAsJsonObject().has("un")) {
                                userName = element.getAsJsonObject().get("un").getAsString();
                            }

                            if (element.getAsJsonObject().has("ui")) {
                                userId = element.getAsJsonObject().get("ui").getAsLong();
                            }

                            if (element.getAsJsonObject().has("uh")) {
                                urlHash = element.getAsJsonObject().get("uh").getAsInt();
                            }
                        }
                        String params = "";
                        String notificationText = "";
                        Long unitId = null;
                        // Time is in seconds, and "tm" overrides it when present; for example,
                        // 1700000000123 ms becomes 1700000000.
                        long time = System.currentTimeMillis() / 1000L;

                        if (msgObject.has("p")) {
                            element = msgObject.get("p");
                            if (element != null) {
                                // "p" is stored as JSON text even when it is not an object; a
                                // string value is stored with its quotes, and its fields are then
                                // skipped.
                                params = element.toString();
                                if (element.isJsonObject()) {
                                    if (element.getAsJsonObject().has("nf")) {
                                        notificationText = element.getAsJsonObject().get("nf").getAsString();
                                    }

                                    if (element.getAsJsonObject().has("uid")) {
                                        unitId = element.getAsJsonObject().get("uid").getAsLong();
                                    }

                                    if (element.getAsJsonObject().has("tm")) {
                                        time = element.getAsJsonObject().get("tm").getAsLong();
                                    }
                                }
                            }
                        }

                        // The row is written before any account check, so every push with a "t"
                        // value is kept, whichever user it targets.
                        NotificationsDbHelper.getInstance(this).insertNotification(
                                urlHash,
                                userId,
                                unitId,
                                type,
                                params,
                                customParams,
                                notificationText,
                                time
                        );

                        Account account = WialonAccountGeneral.getAppActiveAccount(this, getString(R.string.wialon_account_type));
                        if (account != null && account.name != null) {
                            String accountUserName = account.name;
                            // Account names containing a backslash are compared using only the
                            // part before the first one, so "ops\prod" becomes "ops".
                            if (accountUserName.contains("\\")) {
                                accountUserName = accountUserName.split("\\\\")[0];
                            }
                            if (userName != null && userId != null && accountUserName.equals(userName)) {
                                // A nonzero urlHash must equal String.hashCode of the base URL
                                // stored in the account's user data under "key_base_url_extra"; a
                                // zero urlHash skips this server check.
                                if (urlHash == 0 || urlHash == AccountManager.get(this).getUserData(account, "key_base_url_extra").hashCode()) {
                                    updateNotification(urlHash, userId, userName);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the whole notification from the database rather than appending to it, so each call
     * shows the current unread state for this server hash and user id.
     */
    @SuppressWarnings("deprecation")
    private void updateNotification(int urlHash, Long userId, String userName) {
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent localIntent = new Intent(this, MainActivity.class);
        localIntent.putExtra("push_notification_show", true);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and clears the
        // activities above it, instead of stacking a new copy.
        localIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for all pushes and
        // refreshes its extras each time.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, localIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder;
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(userName);

        String shortText = null;
        // At most 20 unread rows are listed, and the first row's text becomes the collapsed
        // content text; the row order is whatever the helper returns.
        NotificationsDbHelper.Notification[] notifications = NotificationsDbHelper.getInstance(this).getUnreadNotifications(urlHash, userId, 20);
        if (notifications != null) {
            for (NotificationsDbHelper.Notification notification : notifications) {
                if (shortText == null) shortText = notification.text;
                inboxStyle.addLine(notification.text);
            }
        }

        inboxStyle.setSummaryText(getString(R.string.app_name));
        // The count is queried separately, so the badge number can exceed the 20 lines shown in
        // the inbox style.
        int count = NotificationsDbHelper.getInstance(this).getUnreadNotificationsCount(urlHash, userId);


        // The channel id here must match the one created below, or the notification has no channel
        // on Android O and later.
        mBuilder =
                new NotificationCompat.Builder(this, "notifications_channel")
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_large))
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(userName)
                        .setStyle(inboxStyle)
                        .setColor(getResources().getColor(R.color.main_white))
                        .setNumber(count)
                        .setAutoCancel(true)
                        .setVibrate(new long[]{300, 300})
                        .setContentText(shortText)
                        .setContentIntent(resultPendingIntent);
        Uri sound = null;
        int currId = LocalSettings.getNotificationSound(this);

        if (currId != NO_SOUND) {
            // A zero resource id is treated as not found and leaves the sound unset; otherwise the
            // id is turned into an android.resource URI within this package.
            int resid = UIUtils.getSoundRawResource(this, currId);
            if (resid != 0) {
                sound = Uri.parse("android.resource://" + getPackageName() + "/" + resid);
            }
        }

        if (sound != null) {
            mBuilder.setSound(sound);
        }

        // On Android O and later, the channel's importance and sound take precedence over the
        // builder's. The platform keeps the sound of an existing channel when the same id is
        // created again, so only the first creation sets it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotifyMgr != null) {
            CharSequence name = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("notifications_channel", name, importance);
            if (sound != null) {
                channel.setSound(sound, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
            }
            mNotifyMgr.createNotificationChannel(channel);
        }

        // Builds the notification after the channel exists, since posting to a channel that has
        // not been created does not show it on Android O and later.
        Notification notification = mBuilder.build();
        // The id is the user id, so each user keeps one notification that is replaced on every
        // push.
        mNotifyMgr.notify(userId.intValue(), notification);
    }


}
