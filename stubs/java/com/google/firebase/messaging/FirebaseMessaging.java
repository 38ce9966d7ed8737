/*
 * Stand-in for Firebase Cloud Messaging (the version that the app calls is served by no
 * registry). No push server is reached: subscribing to a topic does nothing.
 */
package com.google.firebase.messaging;

public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
    }
}
