/*
 * Base service for incoming Firebase messages. It reports receipt of a push that carries a PushID
 * and an IsBroadcast flag through PushProxy, then passes the message to the subclass's onMessage.
 */
package com.selnenia.fcmlibrary.fcm;

import android.content.Context;
import android.text.TextUtils;

import com.selnenia.fcmlibrary.api.PushProxy;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public abstract class FCMMessagingListener extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        String pushMessageId = "";
        // -1 marks a missing flag: data with PushID "a1" and IsBroadcast "0" is reported with 0,
        // while data without IsBroadcast is not reported.
        int isBroadcastPush = -1;
        if (data.containsKey("PushID")) {
            pushMessageId = data.get("PushID");
        }
        if (data.containsKey("IsBroadcast")) {
            // A non-numeric value throws NumberFormatException here, so neither the report nor
            // onMessage runs.
            isBroadcastPush = Integer.valueOf(data.get("IsBroadcast"));
        }
        // Report the push as received only when both its id and broadcast flag came with it
        if (!TextUtils.isEmpty(pushMessageId) && isBroadcastPush != -1) {
            PushProxy.addStatusReceivedPushNotificationSync(this, pushMessageId, isBroadcastPush);
        }
        onMessage(FCMMessagingListener.this, remoteMessage);
    }

    protected abstract void onMessage(Context context, RemoteMessage remoteMessage);
}
