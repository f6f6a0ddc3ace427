/*
 * Drives the push handler and topic registration. push builds a RemoteMessage from key/value pairs
 * and hands it to a freshly created service. It returns the first notification recorded, or null.
 * Message pushes are shown only when version_code is empty or equals this app's version code.
 * register subscribes five fixed or version topics plus two that depend on whether the installer
 * package is com.android.vending.
 */
package com.lanrorex.antispy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.lanrorex.antispy.service.FirebaseService;
import com.lanrorex.antispy.utility.fcm.BaseFirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FirebaseServiceTest extends AppTestBase {

    /**
     * Uses the int versionCode field, which tests turn into a decimal string to compare with
     * version_code.
     */
    private int versionCode() throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    /**
     * Hands the key/value pairs to the service as a push; returns the notification it posts, or null.
     */
    private Notification push(String... pairs) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Cancelling first means any notification found afterwards came from this push alone.
        manager.cancelAll();
        Map<String, String> data = new HashMap<>();
        // Pairs are read two at a time, so an odd count would throw on the missing value.
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        Robolectric.buildService(FirebaseService.class).create().get().onMessageReceived(new RemoteMessage(data));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Null when nothing was posted, as for another version or another message type.
        return posted.isEmpty() ? null : posted.get(0);
    }

    @Test
    public void showsMessagesForThisVersionOnly() throws Exception {
        Notification shown = push("type", "message", "version_code", "", "title", "News", "content", "Text",
                "intent", "antispy://news");
        assertEquals("News", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The intent value becomes the data URI of the content intent. A push without an intent
        // key gets no content intent at all.
        assertEquals("antispy://news", shadowOf(shown.contentIntent).getSavedIntent().getDataString());

        String version = String.valueOf(versionCode());
        shown = push("type", "message", "version_code", version, "title", "Mine", "content", "Text");
        assertEquals("Mine", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(shown.contentIntent);

        // Appending "1" gives a different version code, for example 12 becomes 121, so nothing is
        // posted.
        assertNull(push("type", "message", "version_code", version + "1", "title", "Other"));
        assertNull(push("type", "update", "title", "Other"));
    }

    @Test
    public void registerSubscribesTopics() throws Exception {
        String p = context.getPackageName();
        int v = versionCode();
        Set<String> topics = FirebaseMessaging.getInstance().getTopics();
        // The set is cleared and compared afterwards, so only topics added by this register call
        // are counted.
        topics.clear();
        BaseFirebaseMessaging.register(context);
        assertEquals(Set.of("android_all", p, "android_mobile_anti_spy", "dd_live_signature_update",
                p + "_" + v, p + "_NONE_GOOGLE", p + "_NONE_GOOGLE_" + v), topics);

        topics.clear();
        // Setting com.android.vending as installer swaps the two NONE_GOOGLE topics for the GOOGLE
        // ones. The other five stay the same.
        context.getPackageManager().setInstallerPackageName(p, "com.android.vending");
        BaseFirebaseMessaging.register(context);
        assertEquals(Set.of("android_all", p, "android_mobile_anti_spy", "dd_live_signature_update",
                p + "_" + v, p + "_GOOGLE", p + "_GOOGLE_" + v), topics);
    }
}
