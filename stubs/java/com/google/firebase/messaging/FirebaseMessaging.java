package com.google.firebase.messaging;

/**
 * Stand-in for Firebase's FirebaseMessaging (com.google.firebase:firebase-messaging), which can't
 * be had here: subscribing to or leaving a topic does nothing.
 */
public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public void subscribeToTopic(String topic) {
    }

    public void unsubscribeFromTopic(String topic) {
    }
}
