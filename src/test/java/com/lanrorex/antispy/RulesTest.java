/*
 * Checks helpers and match rules. Utility.override refills a file at its own length, and
 * calculateSHA hashes files and streams, giving "" on failure. hasPermission follows the runtime
 * grant at SDK 35 and the notification setting below 33. combine only ever raises a match,
 * fingerprint changes with each content change, and FileReport reads the package name from an
 * archive's manifest.
 */
package com.lanrorex.antispy;

import static com.lanrorex.antispy.signature.scan.AI.Type.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.lanrorex.antispy.signature.scan.AI;
import com.lanrorex.antispy.signature.scan.match.AppMatch;
import com.lanrorex.antispy.signature.scan.match.FileMatch;
import com.lanrorex.antispy.utility.Utility;
import com.lanrorex.antispy.utility.scanner.FileReport;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class RulesTest extends AppTestBase {
    private static final String POST = "android.permission.POST_NOTIFICATIONS";

    @Test
    public void overrideKeepsLength() throws Exception {
        File file = write(new File(context.getCacheDir(), "o.bin"), new byte[20000]);
        // false fills every byte with 0xFF and true fills with random bytes; both keep the length
        // of 20000.
        assertTrue(Utility.override(file, false));
        byte[] ff = new byte[20000];
        Arrays.fill(ff, (byte) 0xFF);
        assertArrayEquals(ff, Files.readAllBytes(file.toPath()));
        write(file, new byte[20000]);
        assertTrue(Utility.override(file, true));
        byte[] random = Files.readAllBytes(file.toPath());
        assertEquals(20000, random.length);
        // random bytes: about 1 in 256 is 0, and the 0xFF fill is not used
        int zeros = 0;
        for (byte b : random) zeros += b == 0 ? 1 : 0;
        // 20000 random bytes hold about 78 zeros on average, so under 300 passes easily, while the
        // untouched zero-filled file would not.
        assertTrue(zeros < 300 && !Arrays.equals(ff, random));
    }

    @Test
    public void hashesOfKnownInput() throws Exception {
        // a million 'a': spans many 8 KiB reads and ends on a short one
        byte[] data = new byte[1000000];
        Arrays.fill(data, (byte) 'a');
        // Expected SHA-256 and MD5 digests of one million 'a' bytes, as lowercase hex.
        String sha = "cdc76e5c9914fb9281a1c7e284d73e67f1809a48a497200e046d39ccc7112cd0";
        String md5 = "7707d6ae4e027c70eea2a935c2296f21";
        File file = write(new File(context.getCacheDir(), "a.bin"), data);
        assertEquals(sha, Utility.calculateSHA("SHA-256", file));
        assertEquals(md5, Utility.calculateSHA("MD5", file));
        // An unknown algorithm name and a nonexistent file both give the empty string rather than
        // an exception.
        assertEquals("", Utility.calculateSHA("NOPE", file));
        assertEquals("", Utility.calculateSHA("MD5", new File(context.getCacheDir(), "missing")));
        // The stream form leaves out algorithms it cannot create and maps each remaining name to
        // its hex digest over the same data.
        Map<String, String> hashes = Utility.calculateSHA(new String[]{"MD5", "NOPE", "SHA-256"}, new ByteArrayInputStream(data), true);
        assertEquals(Map.of("MD5", md5, "SHA-256", sha), hashes);
    }

    @Test
    public void notificationPermissionIsRuntimeOn35() {
        // At SDK 35 POST_NOTIFICATIONS is granted at runtime, so the grant alone decides the
        // answer.
        shadowOf((Application) context).grantPermissions(POST);
        assertTrue(Utility.hasPermission(context, POST));
        shadowOf((Application) context).denyPermissions(POST);
        assertFalse(Utility.hasPermission(context, POST));
        // A null permission name throws NullPointerException instead of returning false.
        assertThrows(NullPointerException.class, () -> Utility.hasPermission(context, null));
    }

    @Test
    public void notificationPermissionFollowsSettingBelow33() {
        shadowOf((Application) context).denyPermissions(POST);
        ShadowNotificationManager manager = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // the branch for devices below 33 (only SDK 35 runs on every machine here)
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            manager.setNotificationsEnabled(true);
            // With the permission denied, the answer now follows whether notifications are
            // enabled.
            assertTrue(Utility.hasPermission(context, POST));
            manager.setNotificationsEnabled(false);
            assertFalse(Utility.hasPermission(context, POST));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void combineOnlyRaises() {
        AppMatch app = new AppMatch("p"), high = new AppMatch("p"), low = new AppMatch("p");
        app.setType(WARNING);
        low.setType(SUSPICIOUS);
        low.setMalwareName("Trojan");
        high.setType(MALWARE);
        high.setMalwareName("Trojan");
        high.addTag(AI.Tag.Malware);
        // Combining with the MALWARE match raises the type and brings its name and tag. The later
        // SUSPICIOUS match is lower, so it changes nothing.
        app.combine(high);
        app.combine(low);
        assertEquals(MALWARE, app.getType());
        assertEquals("Trojan", app.getMalwareName());
        assertTrue(app.contains(AI.Tag.Malware));
        FileMatch file = new FileMatch(new File("/f")), fileHigh = new FileMatch(new File("/f"));
        file.setType(SUSPICIOUS);
        fileHigh.setType(MALWARE);
        fileHigh.setMalwareName("Eicar");
        file.combine(fileHigh);
        // A bare FileMatch for the same path leaves the MALWARE type and the name Eicar in place.
        file.combine(new FileMatch(new File("/f")));
        assertEquals(MALWARE, file.getType());
        assertEquals("Eicar", file.getMalwareName());
    }

    @Test
    public void fingerprintFollowsContent() {
        AppMatch a = new AppMatch("p"), b = new AppMatch("p");
        List<Consumer<AppMatch>> changes = List.of(m -> m.setType(MALWARE), m -> m.setMalwareName("T"),
                m -> m.addTag(AI.Tag.Malware), m -> m.addNestedFile(new AppMatch.NestedFile("a.dex", "s", "m")));
        for (Consumer<AppMatch> change : changes) {
            // Each change must alter a's fingerprint, and the same change on b must give an equal
            // value, so the fingerprint follows content, not object identity.
            int before = a.fingerprint();
            change.accept(a);
            assertNotEquals(before, a.fingerprint());
            change.accept(b);
            assertEquals(a.fingerprint(), b.fingerprint());
        }
        FileMatch f = new FileMatch(new File("/f")), g = new FileMatch(new File("/f"));
        int before = f.fingerprint();
        f.setType(MALWARE);
        g.setType(MALWARE);
        assertNotEquals(before, f.fingerprint());
        before = f.fingerprint();
        f.setMalwareName("T");
        g.setMalwareName("T");
        assertNotEquals(before, f.fingerprint());
        // Equal type and name give FileMatch objects equal fingerprints too.
        assertEquals(f.fingerprint(), g.fingerprint());
    }

    @Test
    public void manifestPackageOfArchive() throws Exception {
        File apk = new File(context.getCacheDir(), "r.apk");
        // Copies the packaged resources archive from the build output, which holds the app's
        // compiled manifest.
        Files.copy(Paths.get(System.getProperty("user.dir"), "target/resources.ap_"), apk.toPath());
        FileReport report = new FileReport(apk);
        assertEquals("com.lanrorex.antispy", report.apk().packageName());
        // The .apk file name does not decide the type; the zip content reports application/zip.
        assertEquals("application/zip", report.mimetype());
        File text = write(new File(context.getCacheDir(), "t.apk"), "plain".getBytes());
        // Plain text and a zip without a manifest both give an empty package name instead of an
        // error.
        assertEquals("", new FileReport(text).apk().packageName());
        File noManifest = write(new File(context.getCacheDir(), "n.zip"), zip("a.txt", "x"));
        assertEquals("", new FileReport(noManifest).apk().packageName());
    }
}
