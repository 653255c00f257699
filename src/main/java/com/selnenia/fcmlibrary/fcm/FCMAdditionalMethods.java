/*
 * Static helpers around Firebase Messaging topics and the Firebase instance ID token.
 */
package com.selnenia.fcmlibrary.fcm;

import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

public class FCMAdditionalMethods {
    /**
     * The subscription Task is not awaited, so this returns before Firebase completes or reports
     * failure.
     */
    public static void subscribeToATopic(String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    public static void unSubscribeToATopic(String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

    public static boolean isUserSubscribedToFCM() {
        String token = FirebaseInstanceId.getInstance().getToken();
        // TextUtils.isEmpty treats both null and "" as empty, so having no token yet gives false.
        return !TextUtils.isEmpty(token);
    }

    public static String getFCMToken() {
        String token = FirebaseInstanceId.getInstance().getToken();
        return token;
    }
}
