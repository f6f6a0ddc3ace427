/*
 * Posts a notification with a title, text and an optional link that opens on tap. getNotification
 * prepares a builder tied to a channel named after the package, creating that channel on Android 8
 * and later. Priority maps one level both to a channel importance and to the older
 * per-notification priority. notify fills the builder, wires the link through a PendingIntent, and
 * posts it under a time-based id.
 */
package com.lanrorex.antispy.utility.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanrorex.antispy.R;

class BaseNotification {
    private static final String CHANNEL_ID = "other";
    private static final String CHANNEL_NAME = "Other";

    public BaseNotification() {
    }

    /**
     * The channel id is the package name plus channelId, e.g. com.lanrorex.antispy_other; creating
     * an existing channel again is allowed, so this runs on every notification.
     */
    private static NotificationCompat.Builder getNotification(Context context, String channelId, String channelName, Priority priority) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, String.format("%s_%s", context.getPackageName(), channelId));
        // Devices before Android 8 have no channels and rely on this priority instead.
        builder.setPriority(Priority.getCompatPriority(priority));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This branch needs API 26, above the API 24 check in get(), so priority.get() yields
            // an importance here.
            NotificationChannel channel = new NotificationChannel(String.format("%s_%s", context.getPackageName(), channelId), channelName, priority.get());
            NotificationManagerCompat.from(context).createNotificationChannel(channel);
            builder.setChannelId(String.format("%s_%s", context.getPackageName(), channelId));
        }
        return builder;
    }

    public static void notify(Context context, String title, String content, String intent) {
        NotificationCompat.Builder builder = getNotification(context, CHANNEL_ID, CHANNEL_NAME, Priority.DEFAULT);
        builder.setSmallIcon(R.drawable.vector_logo);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);
        // An empty string means no link, and the notification then just dismisses on tap through
        // auto-cancel.
        if (!intent.isEmpty()) {
            Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent));
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_IMMUTABLE exists from API 23. PendingIntents match on action and URI, so
                // request code 0 with FLAG_UPDATE_CURRENT shares one only between notifications
                // with the same link.
                builder.setContentIntent(PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                builder.setContentIntent(PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // The cast keeps the low 32 bits of the clock, so each post gets a new id and
        // notifications stack instead of replacing each other, unless two land in the same
        // millisecond.
        notificationManagerCompat.notify((int) System.currentTimeMillis(), builder.build());
    }

    /**
     * Maps one level to a channel importance for newer systems and to a NotificationCompat
     * priority for older ones; DEFAULT gives IMPORTANCE_DEFAULT and PRIORITY_DEFAULT.
     */
    public enum Priority {MAX, HIGH, DEFAULT, LOW, MIN;

        /**
         * Uses the importance from API 24 on and the compat priority below it.
         */
        private int get() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return getImportance(this);
            } else {
                return getCompatPriority(this);
            }
        }

        private static int getImportance(Priority priority) {
            switch (priority) {
                case MAX:
                    return NotificationManager.IMPORTANCE_MAX;
                case HIGH:
                    return NotificationManager.IMPORTANCE_HIGH;
                case LOW:
                    return NotificationManager.IMPORTANCE_LOW;
                case MIN:
                    return NotificationManager.IMPORTANCE_MIN;
                case DEFAULT:
                default:
                    return NotificationManager.IMPORTANCE_DEFAULT;
            }
        }

        private static int getCompatPriority(Priority priority) {
            switch (priority) {
                case MAX:
                    return NotificationCompat.PRIORITY_MAX;
                case HIGH:
                    return NotificationCompat.PRIORITY_HIGH;
                case LOW:
                    return NotificationCompat.PRIORITY_LOW;
                case MIN:
                    return NotificationCompat.PRIORITY_MIN;
                case DEFAULT:
                default:
                    return NotificationCompat.PRIORITY_DEFAULT;
            }
        }
    }
}
