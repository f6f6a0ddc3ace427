/*
 * Firebase messaging service for the app; both callbacks defer to BaseFirebaseMessaging, which
 * turns matching data pushes into notifications and forwards refreshed tokens.
 */
package com.lanrorex.antispy.service;

import android.os.Handler;

import com.lanrorex.antispy.utility.fcm.BaseFirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class FirebaseService extends BaseFirebaseMessaging {
    private final Random random = new Random();
    private final Handler delayHandler = new Handler();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The superclass does all payload handling, so no extra work is needed here.
        super.onMessageReceived(remoteMessage);
        remoteMessage.getData();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

}
