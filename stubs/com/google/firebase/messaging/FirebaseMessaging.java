/*
 * Stand-in for Firebase, which needs Google Play services and its servers that cannot be had here.
 */
package com.google.firebase.messaging;

public class FirebaseMessaging {
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging();
    }

    public void subscribeToTopic(String topic) {
    }
}
