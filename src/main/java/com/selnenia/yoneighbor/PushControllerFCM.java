/*
 * FCM message handler: onMessage passes each RemoteMessage to managePush, which handles only data
 * payloads holding PushID. It reads "Screen" from the JSON in the "DataPayload" entry, then
 * createNotification builds the notification. A screen code starting with 21 also starts
 * PushReceiverIntentService. Every shown notification applies a positive badge count, broadcasts
 * "updateDrawer" with the screen, and opens MainActivity carrying the push ID, broadcast flag and
 * screen.
 */
package com.selnenia.yoneighbor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.selnenia.fcmlibrary.fcm.FCMMessagingListener;
import com.selnenia.fcmlibrary.utils.PushUtils;
import com.selnenia.yoneighbor.ui.MainActivity;
import com.selnenia.yoneighbor.utilities.shortcutbadger.ShortcutBadgeException;
import com.selnenia.yoneighbor.utilities.shortcutbadger.ShortcutBadger;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushControllerFCM extends FCMMessagingListener {

    @Override
    protected void onMessage(Context context, RemoteMessage message) {
        managePush(context, message);

    }

    private void managePush(Context context, RemoteMessage message) {

        String from = message.getFrom();
        // Try to get and process data payload
        Map<String, String> dataPayload = message.getData();

        // Payloads without PushID are dropped silently.
        if (dataPayload.containsKey(PushUtils.PushKeys.MESSAGE_PUSH_ID)) {
            String pushId = dataPayload.get(PushUtils.PushKeys.MESSAGE_PUSH_ID);

            String pushData = dataPayload.get("DataPayload");
            // Malformed DataPayload JSON or a missing "Screen" field ends in the catch, so no
            // notification is shown.
            try {
                JSONObject jPushData = new JSONObject(pushData);
                String screen = jPushData.getString("Screen");

                // Create Notification
                createNotification(this, message, screen);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void createNotification(Context context,
                                    RemoteMessage message, String screen) {

        // Too short a screen code produces nothing at all: no service, badge, broadcast or
        // notification.
        if (TextUtils.isEmpty(screen) || screen.length() < 2)
            return;

        // A non-numeric prefix is caught here, so the notification below is still built.
        try {
            int screenType = Integer.valueOf(screen.substring(0, 2));
            if (screenType == 21) {
                Intent pushServiceIntent = new Intent(this, PushReceiverIntentService.class);
                startService(pushServiceIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Get a notification manager
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Build the notification
        int when = (int) System.currentTimeMillis();
        Map<String, String> dataPayload = message.getData();


        Intent intent = new Intent();

        // Only the keys present are copied, so MainActivity gets PushID and IsBroadcast extras
        // only when the payload had them.
        if (dataPayload.containsKey(PushUtils.PushKeys.MESSAGE_PUSH_ID))
            intent.putExtra(PushUtils.PushKeys.MESSAGE_PUSH_ID, dataPayload.get(PushUtils.PushKeys.MESSAGE_PUSH_ID));
        if (dataPayload.containsKey(PushUtils.PushKeys.MESSAGE_IS_BROADCAST))
            intent.putExtra(PushUtils.PushKeys.MESSAGE_IS_BROADCAST, dataPayload.get(PushUtils.PushKeys.MESSAGE_IS_BROADCAST));

        // Expected to hold a JSON object with "title", "body" and "badge" strings.
        String notificationBody = dataPayload.get("Notification");

        // Defaults are the app name and the data map's toString, also when there is no
        // Notification entry. Fields are read in order and stop at the first missing one: with
        // title and body but no badge, badge stays "0".
        CharSequence title = context.getResources().getString(R.string.app_name);
        CharSequence text = message.getData().toString();
        String badge = "0";
        if (notificationBody != null) {
            try {
                JSONObject notObject = new JSONObject(notificationBody);
                title = notObject.getString("title");
                text = notObject.getString("body");
                badge = notObject.getString("badge");
            } catch (JSONException e) {
            }
        }

        // Zero or less leaves the badge unchanged; a non-numeric badge throws
        // NumberFormatException out of this method, as only ShortcutBadgeException is caught.
        try {
            if (Integer.parseInt(badge) > 0) {
                ShortcutBadger.applyCountOrThrow(this, Integer.parseInt(badge));
            }
        } catch (ShortcutBadgeException e) {
            e.printStackTrace();
        }

        intent.setClass(this, MainActivity.class);
        // setFlags replaces all earlier flags with FLAG_ACTIVITY_CLEAR_TASK alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("type", screen);

        // Sent for every notification, before it is posted, carrying the same screen code as the
        // tap intent.
        Intent updateDrawer = new Intent("updateDrawer");
        updateDrawer.putExtra("type", screen);

        sendBroadcast(updateDrawer);

        // The clock-derived request code keeps each notification's PendingIntent and extras
        // separate.
        PendingIntent contentIntent = PendingIntent.getActivity(this, when,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        Bitmap icon1 = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(text);
        mBuilder.setSmallIcon(R.drawable.ic_notifications);
        mBuilder.setLargeIcon(icon1);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setTicker(text);

        Notification notification = mBuilder.build();
        // DEFAULT_ALL already includes lights and sound, so the next two ORs add nothing.
        notification.defaults |= Notification.DEFAULT_ALL;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.ledARGB = Color.GREEN;
        notification.ledOnMS = 300;
        notification.ledOffMS = 1000;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // Auto-cancel removes the notification when it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Show the notification
        notificationManager.notify(when, notification);
    }

}
