/*
 * Stand-in for Firebase Cloud Messaging's service base class (push delivery is a Google service
 * that is not here). The system starts it like any service; the app's subclass gets the
 * messages that are handed to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
