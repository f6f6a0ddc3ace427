/*
 * Tests ReceiverWatcher. Its package-change registration turns an install broadcast into a scanned
 * match for the listener. A true removal becomes a listener call plus deletion of the app's
 * database entry. Its update registration schedules an alarm, and firing that alarm fetches
 * signatures from the configured server and reports the version to the listener.
 */
package com.lanrorex.antispy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.lanrorex.antispy.receiver.ReceiverWatcher;
import com.lanrorex.antispy.signature.database.Database;
import com.lanrorex.antispy.signature.scan.match.Match;
import com.lanrorex.antispy.utility.Listener;
import com.lanrorex.antispy.utility.TinyDB;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

public class ReceiverWatcherTest extends AppTestBase {

    private void broadcast(String action, boolean replacing) {
        // EXTRA_REPLACING marks the remove and add halves of an app update.
        context.sendBroadcast(new Intent(action, Uri.parse("package:bad.app"))
                .putExtra(Intent.EXTRA_REPLACING, replacing));
    }

    @Test
    public void packageChangesReachListenerAndDatabase() throws Exception {
        startServer("bad.app\tTrojan");
        install("bad.app", zip("classes.dex", "x"));
        Database db = initDevice().database();
        // The database records installed apps in the background, so the test waits for the row
        // before sending broadcasts.
        waitFor(() -> db.getUserApp("bad.app") != null);
        List<Match> matches = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        new ReceiverWatcher(context).registerPackageChanges(new Listener.PackageChanged() {
            public void detectedMatch(Match m) { matches.add(m); }

            public void packageRemoved(String id) { removed.add(id); }
        });
        broadcast(Intent.ACTION_PACKAGE_ADDED, false);
        waitFor(() -> !matches.isEmpty());
        assertEquals("Trojan", matches.get(0).getMalwareName());
        // The removal half of an update keeps the app.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, true);
        // Idling runs the receiver. With replacing set, no removal reaches the listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(removed.isEmpty());
        broadcast(Intent.ACTION_PACKAGE_REMOVED, false);
        // A true removal deletes the app's row and calls packageRemoved exactly once with the
        // package name.
        waitFor(() -> db.getUserApp("bad.app") == null);
        assertEquals(List.of("bad.app"), removed);
    }

    @Test
    public void updateAlarmLoadsSignatures() throws Exception {
        install("bad.app", zip("classes.dex", "x"));
        // No server yet, so the update the app runs at start adds nothing.
        new TinyDB(context).putString("server_url", "http://127.0.0.1:1/");
        String[] version = new String[1];
        new ReceiverWatcher(context).registerUpdates(new Listener.ServerResponse() {
            public void onError() { version[0] = "error"; }

            public void onSuccess(String v, boolean updated, boolean empty) { version[0] = v; }
        });
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // The alarm is scheduled by registration itself, before any device state is set up.
        assertNotNull(alarms.peekNextScheduledAlarm());
        Database db = initDevice().database();
        waitFor(() -> db.getUserApp("bad.app") != null);
        // drain lets the start-up update against port 1 finish first, so it cannot pick up the
        // list served next.
        drain();
        // startServer rewrites server_url to the new port, so the alarm's update reaches this
        // server.
        startServer("bad.app\tTrojan");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor(() -> version[0] != null);
        // onSuccess receives the version string the server reports. The first stored signature
        // then holds bad.app in its sha256 field.
        assertEquals("cb-1", version[0]);
        assertEquals("bad.app", db.getSignatures().get(0).sha256);
    }
}
