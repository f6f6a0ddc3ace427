package notification;

import android.app.NotificationManager;

public abstract class NotificationApi24 {

    public static boolean areNotificationsEnabled(NotificationManager notificationManager) {
        return notificationManager.areNotificationsEnabled();
    }
}
