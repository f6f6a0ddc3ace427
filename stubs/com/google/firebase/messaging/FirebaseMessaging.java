/*
 * Stand-in for Firebase Cloud Messaging's topic registry: keeps the subscribed topics on this
 * device and logs each change; nothing reaches a push server.
 */
package com.google.firebase.messaging;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        if (topics.add(topic)) Log.i(TAG, "subscribed to " + topic);
    }

    public void unsubscribeFromTopic(String topic) {
        if (topics.remove(topic)) Log.i(TAG, "unsubscribed from " + topic);
    }

    public Set<String> getTopics() {
        return topics;
    }
}
