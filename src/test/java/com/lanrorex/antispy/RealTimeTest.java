/*
 * Runs real-time protection end to end against a local signature server. Package broadcasts after
 * an install lead to a scan whose hits enter the device's quarantine, and a removal broadcast
 * takes them out again. A file whose writing has finished in Download is flagged as a threat and
 * removed from its place.
 */
package com.lanrorex.antispy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;

import com.lanrorex.antispy.module.quarantine.Quarantine;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;

public class RealTimeTest extends AppTestBase {
    /**
     * The standard antivirus test string. The server list is empty in that test, so the file scan
     * must flag it by content alone.
     */
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    private void broadcast(String action, String pkg) {
        context.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void installedAppsAreScannedAndRemovedOnesLeaveTheQuarantine() throws Exception {
        // The list maps the key bad.app to the malware name Trojan.
        startServer("bad.app\tTrojan");
        Quarantine quarantine = initDevice().quarantine();
        install("bad.app", zip("classes.dex", "x"));
        install("clean.app", zip("classes.dex", "y"));
        broadcast(Intent.ACTION_PACKAGE_ADDED, "clean.app");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "bad.app");
        waitFor(() -> quarantine.getThreats().containsKey("bad.app"));
        // drain lets the clean app's scan finish too, so checking that only bad.app is quarantined
        // does not race it.
        drain();
        assertEquals(Set.of("bad.app"), quarantine.getAll().keySet());
        assertEquals("Trojan", quarantine.getThreats().get("bad.app").getMalwareName());
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "bad.app");
        waitFor(() -> quarantine.getAll().isEmpty());
    }

    @Test
    public void fileWrittenToDownloadIsQuarantined() throws Exception {
        startServer();
        Quarantine quarantine = initDevice().quarantine();
        File file = write(new File(Environment.getExternalStorageDirectory(), "Download/test.txt"), EICAR.getBytes());
        // Robolectric's observer never reports CLOSE_WRITE, so the test hands it over as the system would.
        FileObserver observer = (FileObserver) field(field(DeviceStatus.getInstance(), "realTime"), "downloadObserver");
        // An OPEN event must start nothing; only CLOSE_WRITE, sent once writing ends, triggers the
        // scan.
        observer.onEvent(FileObserver.OPEN, "test.txt");
        drain();
        assertTrue(quarantine.getAll().isEmpty());
        observer.onEvent(FileObserver.CLOSE_WRITE, "test.txt");
        waitFor(() -> quarantine.getThreats().containsKey(file.getAbsolutePath()));
        assertFalse(file.exists());
    }
}
