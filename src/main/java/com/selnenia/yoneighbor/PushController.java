/*
 * GCM push receiver built on GCMIntentService: it supplies the sender ID, app ID and package name,
 * and turns each message carrying Title and Body extras into a notification that opens
 * MainActivity. The Screen extra's first two digits pick the kind: "21" followed by an ID is a
 * chat message. A chat message posts the ID and a SendMessageEvent on EventBus and uses that ID as
 * the notification ID, and it is not shown when it belongs to the stored "userId_message". Any
 * other non-empty screen posts a PushEvent.
 */
package com.selnenia.yoneighbor;

import android.app.ActivityManager;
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

import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.models.PushEvent;
import com.selnenia.yoneighbor.models.SendMessageEvent;
import com.selnenia.yoneighbor.ui.MainActivity;
import com.obtalia.reloaded.push.c2dm.GCMIntentService;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PushController extends GCMIntentService {

    @Override
    public String getSenderID() {
        return "YOUR_GCM_SENDER_ID";
    }

    @Override
    public String getAppID() {
        return "YOUR_PUSH_APP_ID";
    }

    @Override
    public String getPackageName() {
        return "com.selnenia.yoneighbor";
    }

    public static final String MESSAGE_TYPE = "Type";
    public static final String MESSAGE_TITLE = "Title";
    public static final String MESSAGE_BODY = "Body";
    public static final String SCREEN = "Screen";
    public static final String MESSAGE_LINK = "Link";

    @Override
    protected void onMessage(Context context, Intent intent) {
        // Messages missing either extra are dropped without a notification or event.
        if (intent.hasExtra(MESSAGE_TITLE) && intent.hasExtra(MESSAGE_BODY)) {
            // Get a notification manager
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Build the notification
            int when = (int) System.currentTimeMillis();
            CharSequence title = intent.getStringExtra(MESSAGE_TITLE);
            CharSequence text = intent.getStringExtra(MESSAGE_BODY);
            String type = intent.getStringExtra(MESSAGE_TYPE);
            String screen = intent.getStringExtra(SCREEN);
            // The incoming intent is reused, so all its GCM extras reach MainActivity along with
            // "type" set to the screen code.
            intent.setClass(this, MainActivity.class);
            intent.putExtra("type", screen);
            // -1 marks a non-chat message, whose notification then takes the time-based ID
            // instead.
            int pushID = -1;
            String userId = SecurePreferences.getInstance(context).getString("userId_message");
            boolean canSendPush = true;
            if (!TextUtils.isEmpty(screen)) {
                // Screen must start with two digits: a shorter string or non-numeric prefix throws
                // out of onMessage. Example: "2115" gives type 21 and ID "15", so the notification
                // uses ID 15.
                int screenType = Integer.valueOf(screen.substring(0, 2));
                if (screenType == 21 && screen.length() > 2) {
                    String id = screen.substring(2);
                    EventBus.getDefault().post(id);
                    // Using the conversation ID as notification ID makes each new message replace
                    // the earlier notification for that chat.
                    pushID = Integer.valueOf(id);
                    // Don't notify about the conversation that is currently open
                    if (userId.equals(id)) {
                        canSendPush = false;
                    }
                    EventBus.getDefault().post(new SendMessageEvent(id, true));
                } else {
                    EventBus.getDefault().post(new PushEvent(true));
                }
            }
            // The millisecond clock cast to int keeps its low 32 bits, giving each PendingIntent
            // its own request code so FLAG_UPDATE_CURRENT does not overwrite another
            // notification's extras.
            PendingIntent contentIntent = PendingIntent.getActivity(this, when,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            Bitmap icon1 = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(text);
            mBuilder.setSmallIcon(R.drawable.ic_mini_icon);
            mBuilder.setLargeIcon(icon1);
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setTicker(text);
            mBuilder.setColor(getResources().getColor(R.color.colorPrimary));

            Notification notification = mBuilder.build();
            // Adds default lights and sound, then a green LED blinking 300 ms on and 1000 ms off.
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.ledARGB = Color.GREEN;
            notification.ledOnMS = 300;
            notification.ledOffMS = 1000;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            // The notification is dismissed when tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            if (canSendPush) {
                if (pushID == -1) {
                    // Show the notification
                    notificationManager.notify(when, notification);
                } else {
                    notificationManager.notify(pushID, notification);
                }
            }
        }
    }

    @Override
    public void onError(Context context, Exception e) {

    }

    @Override
    public boolean isHttps() {
        return true;
    }

    /**
     * True when any running task returned by ActivityManager has a base activity in this app's
     * package.
     */
    public boolean isRunning(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (ctx.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
                return true;
        }

        return false;
    }
}
