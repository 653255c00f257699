/*
 * IntentService that PushControllerFCM starts for chat pushes (screen code 21). Each intent it
 * receives sends an ordered BROADCAST_NOTIFICATION broadcast with no extras and no required
 * permission.
 */
package com.selnenia.yoneighbor;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

public class PushReceiverIntentService extends IntentService {

    public static final String BROADCAST_NOTIFICATION = "BROADCAST_NOTIFICATION";

    /**
     * Public no-argument constructor the system uses to create the service; the name labels its
     * worker thread.
     */
    public PushReceiverIntentService() {
        super("PushReceiverIntentService");
    }

    public PushReceiverIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        sendNotification();
    }

    private void sendNotification() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_NOTIFICATION);
        // Ordered, with no result receiver, an initial code of -1 and null data and extras.
        sendOrderedBroadcast(broadcastIntent, null, null, null, -1, null, null);
    }
}
