/*
 * Static hooks for reporting an FCM registration token or a purchase's order, product and token;
 * BaseFirebaseMessaging.onNewToken calls the two-argument sendFCMToken with each refreshed token.
 */
package com.lanrorex.antispy.utility.fcm;

import android.annotation.SuppressLint;
import android.content.Context;

public class BaseFirebaseUtility {

    public static void sendFCMToken(Context context) {
    }

    @SuppressLint("MissingPermission")
    public static void sendFCMToken(Context context, String token) {
    }

    @SuppressLint("MissingPermission")
    public static void sendPurchaseToken(Context context, String orderId, String productId, String purchaseToken) {
    }
}
