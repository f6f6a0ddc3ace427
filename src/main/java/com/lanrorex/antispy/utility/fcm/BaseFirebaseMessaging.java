/*
 * Receives Firebase Cloud Messaging data pushes, subscribes the install to topics and forwards
 * refreshed tokens. register(Context) builds topic names from the package name, the version code
 * and the result of Utility.isGoogleInstaller, so pushes can target all installs, one build or one
 * install source. onMessageReceived reads the payload through getData, keeps only type message
 * entries for this version, and hands title, content and link to BaseNotification.notify.
 */
package com.lanrorex.antispy.utility.fcm;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lanrorex.antispy.utility.Utility;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class BaseFirebaseMessaging extends FirebaseMessagingService {

    /**
     * Returns "" for a missing key, a null value or any error such as a null map, so callers can
     * use equals and isEmpty without null checks.
     */
    private String getData(Map<String, String> map, String key) {
        try {
            String value = map.get(key);
            return value != null ? value : "";
        } catch (Throwable ex) {
            return "";
        }
    }

    /**
     * Falls back to 0 when the package lookup fails, so version topics and version_code checks
     * then compare against 0.
     */
    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * All subscriptions run in one try, so a throw silently skips the rest. For package
     * com.lanrorex.antispy at version 12 with a Google install, the last three topics are
     * com.lanrorex.antispy_12, com.lanrorex.antispy_GOOGLE and com.lanrorex.antispy_GOOGLE_12.
     */
    public static void register(Context context) {
        try {
            FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
            firebaseMessaging.subscribeToTopic("android_all");
            firebaseMessaging.subscribeToTopic(context.getPackageName());
            firebaseMessaging.subscribeToTopic("android_mobile_anti_spy");
            firebaseMessaging.subscribeToTopic("dd_live_signature_update");
            firebaseMessaging.subscribeToTopic(String.format("%s_%s", context.getPackageName(), getVersionCode(context)));
            boolean isGoogleInstaller = Utility.isGoogleInstaller(context);
            firebaseMessaging.subscribeToTopic(String.format("%s_%s", context.getPackageName(), isGoogleInstaller ? "GOOGLE" : "NONE_GOOGLE"));
            firebaseMessaging.subscribeToTopic(String.format("%s_%s_%s", context.getPackageName(), isGoogleInstaller ? "GOOGLE" : "NONE_GOOGLE", getVersionCode(context)));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Subscribes when add is true, otherwise unsubscribes; failures are swallowed.
     */
    public static void register(String topic, boolean add) {
        try {
            FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
            if (add) {
                firebaseMessaging.subscribeToTopic(topic);
            } else {
                firebaseMessaging.unsubscribeFromTopic(topic);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        if (data.containsKey("type")) {
            if (getData(data, "type").equals("message")) {
                // An empty version code addresses every installed version
                String versionCode = getData(data, "version_code");
                // With version_code "12" the message shows only on build 12, and "11" drops it.
                if (versionCode.isEmpty() || versionCode.equals(String.valueOf(getVersionCode(this)))) {
                    // Missing fields arrive as "", and an empty intent leaves the notification
                    // with no tap action.
                    BaseNotification.notify(this, getData(data, "title"), getData(data, "content"), getData(data, "intent"));
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        BaseFirebaseUtility.sendFCMToken(this, token);
    }
}
