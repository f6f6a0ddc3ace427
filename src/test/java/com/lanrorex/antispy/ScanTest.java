/*
 * Runs Scan end to end against a served list of key TAB name entries. Each test installs apps or
 * writes files, starts a scan with a Recorder as its listener, and checks the logged callbacks
 * once onPostExecute has fired. Fast scans cover installed apps, full scans cover files under
 * external storage, and Scan.app and Scan.file check a single item. Scan.stop and Scan.forceUpdate
 * are called from inside listener callbacks, while the scan they act on is still running.
 */
package com.lanrorex.antispy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.lanrorex.antispy.signature.scan.Scan;
import com.lanrorex.antispy.signature.scan.match.FileMatch;
import com.lanrorex.antispy.signature.scan.match.Match;
import com.lanrorex.antispy.utility.Listener;
import com.lanrorex.antispy.utility.TinyDB;

import org.junit.Test;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScanTest extends AppTestBase {
    /**
     * The EICAR antivirus test string. The double backslash is a Java escape, so the bytes written
     * from it hold a single backslash.
     */
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    /**
     * What a scan reports: the calls in order, every item id seen, the malware matches by id.
     */
    private static class Recorder implements Listener.ScanResult {
        /**
         * calls logs onPreExecute as "pre", each onPreItemScan as "item" and each percent update
         * as its value plus "%", in arrival order. onPostItemScan adds nothing to it.
         */
        final List<String> calls = new ArrayList<>();
        final Set<String> seen = new HashSet<>();
        final Map<String, Match> found = new HashMap<>();
        /**
         * Gets one entry per onPostExecute, holding the canceled flag. Waiting for it to be
         * non-empty is how the tests know a scan has ended.
         */
        final List<Boolean> ends = new ArrayList<>();

        public void onPreExecute() { calls.add("pre"); }

        public void onPreItemScan(String path) { calls.add("item"); }

        /**
         * check, apps and files are ignored. A later malware match with the same id replaces the
         * earlier one in found.
         */
        public void onPostItemScan(Match m, boolean check, int apps, int files) {
            seen.add(m.getId());
            if (m.isMalware()) found.put(m.getId(), m);
        }

        public void onUpdatePercent(String percent) { calls.add(percent + "%"); }

        public void onPostExecute(boolean canceled) { ends.add(canceled); }
    }

    /**
     * The digest is written as lowercase hex and zero-padded to 64 digits, because BigInteger
     * drops leading zeros. A digest starting with byte 0x0a still yields "0a…", not "a…". The
     * bytes use the platform charset.
     */
    private static String sha256(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes());
        return String.format("%064x", new BigInteger(1, d));
    }

    /**
     * Scan.start gets a fresh ArrayList copy rather than the given list, which comes from List.of
     * and cannot be changed. The method returns only after onPostExecute has been recorded.
     */
    private Recorder scan(Scan.Type type, List<String> whitelist) throws Exception {
        Recorder r = new Recorder();
        Scan.start(context, type, new ArrayList<>(whitelist), r);
        waitFor(() -> !r.ends.isEmpty());
        return r;
    }

    @Test
    public void fastScanFlagsAppsByNameAndByInnerDex() throws Exception {
        // One entry is keyed by a package name and one by the SHA-256 of the dex content "evil".
        startServer("bad.name\tNameMal", sha256("evil") + "\tDexMal");
        install("bad.name", zip("classes.dex", "a"));
        // The extra asset makes this APK's own hash differ from the dex hash, so only its inner
        // classes.dex can match.
        install("bad.dex", zip("classes.dex", "evil", "assets/a.txt", "b"));
        install("clean.app", zip("classes.dex", "clean"));
        Recorder r = scan(Scan.Type.fast, List.of());
        assertEquals(List.of(false), r.ends);
        assertEquals("pre", r.calls.get(0));
        assertTrue(r.calls.contains("item"));
        // The app under test is installed too and shows up in seen. clean.app is seen but not
        // found.
        assertEquals(Set.of("bad.name", "bad.dex", "clean.app", context.getPackageName()), r.seen);
        assertEquals(Set.of("bad.name", "bad.dex"), r.found.keySet());
        assertEquals("NameMal", r.found.get("bad.name").getMalwareName());
        Match dex = r.found.get("bad.dex");
        assertEquals("DexMal", dex.getMalwareName());
        // The match names the nested file that hit: its path inside the APK and the hash that was
        // looked up.
        assertEquals("classes.dex", dex.getAppMatch().getNestedFiles().get(0).getPath());
        assertEquals(sha256("evil"), dex.getAppMatch().getNestedFiles().get(0).getSha256());
    }

    @Test
    public void forceUpdateRepeatsNoDeliveredMatch() throws Exception {
        startServer();
        List<Match> posted = new ArrayList<>();
        Recorder r = new Recorder() {
            @Override
            public void onPostItemScan(Match m, boolean check, int apps, int files) {
                posted.add(m);
                // forceUpdate is called while the first match is being delivered. Afterwards every
                // posted match must still be non-null.
                if (posted.size() == 1) Scan.forceUpdate();
            }
        };
        Scan.start(context, Scan.Type.fast, new ArrayList<>(), r);
        waitFor(() -> !r.ends.isEmpty());
        assertFalse(posted.isEmpty());
        assertFalse(posted.contains(null));
    }

    @Test
    public void stopEndsARunningScanAsCanceled() throws Exception {
        // A server that never answers holds the scan in its first online check.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // server_url is pointed at the silent socket, whose backlog takes the connection.
            new TinyDB(context).putString("server_url", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            Recorder r = new Recorder() {
                @Override
                public void onPreItemScan(String path) {
                    super.onPreItemScan(path);
                    // Stopping from the first item callback makes onPostExecute report canceled as
                    // true.
                    Scan.stop(context);
                }
            };
            Recorder second = new Recorder();
            Scan.start(context, Scan.Type.fast, new ArrayList<>(), r);
            // Only one scan runs at a time.
            Scan.start(context, Scan.Type.fast, new ArrayList<>(), second);
            // The second start does not even reach onPreExecute on its listener.
            assertTrue(second.calls.isEmpty());
            waitFor(() -> !r.ends.isEmpty());
            assertEquals(List.of(true), r.ends);
            // A stopped scan logs exactly pre, one item and a 0% update, and nothing later.
            assertEquals(List.of("pre", "item", "0%"), r.calls);
            // isRunning is already false once onPostExecute has been delivered.
            assertFalse(Scan.isRunning());
        }
    }

    @Test
    public void fullScanQuarantinesEicarLocallyAndOnlineHits() throws Exception {
        // Were the EICAR file sent online, it would come back under "Online".
        startServer(Scan.getEicarHashes()[2] + "\tOnline", sha256("payload") + "\tFileMal",
                sha256("skipped") + "\tFileMal");
        // bad.bin sits in a subfolder, so finding it shows the full scan descends into
        // directories.
        File root = Environment.getExternalStorageDirectory();
        File eicar = write(new File(root, "eicar.com"), EICAR.getBytes());
        File bad = write(new File(root, "Download/bad.bin"), "payload".getBytes());
        File skipped = write(new File(root, "skip.bin"), "skipped".getBytes());
        // The whitelist entry is an absolute path. That file matches the list but must be neither
        // reported nor moved.
        Recorder r = scan(Scan.Type.full, List.of(skipped.getAbsolutePath()));
        assertEquals(List.of(false), r.ends);
        assertEquals(Set.of(eicar.getAbsolutePath(), bad.getAbsolutePath()), r.found.keySet());
        // The expected name is Scan's own EICAR label.
        assertQuarantined(r.found.get(eicar.getAbsolutePath()), "EICAR Testvirus (not-a-malware)", EICAR);
        assertQuarantined(r.found.get(bad.getAbsolutePath()), "FileMal", "payload");
        assertTrue(skipped.exists());
    }

    /**
     * Checks one quarantined match. The original file must be gone and the copy must sit directly
     * in files/Quarantine. Its bytes must differ from the plain content, and restoring it to a
     * cache path must return SUCCESS with that content.
     */
    private void assertQuarantined(Match m, String name, String content) throws Exception {
        FileMatch f = m.getFileMatch();
        assertEquals(name, m.getMalwareName());
        assertFalse(f.getFile().exists());
        assertEquals(new File(context.getFilesDir(), "Quarantine"), f.getQFile().getParentFile());
        // Comparing as strings only shows the stored bytes are not the plain content; it says
        // nothing about the cipher used.
        assertFalse(content.equals(new String(Files.readAllBytes(f.getQFile().toPath()))));
        // The encrypted copy decrypts back to the original.
        File back = new File(context.getCacheDir(), f.getName());
        assertEquals(FileMatch.ERROR_RESTORE.SUCCESS, f.restore(context, back.getPath(), false));
        assertEquals(content, new String(Files.readAllBytes(back.toPath())));
    }

    @Test
    public void singleAppAndFileChecks() throws Exception {
        startServer("bad.app\tAppMal", sha256("payload") + "\tFileMal");
        install("bad.app", zip("classes.dex", "x"));
        File root = Environment.getExternalStorageDirectory();
        File bad = write(new File(root, "bad.bin"), "payload".getBytes());
        File clean = write(new File(root, "clean.bin"), "harmless".getBytes());
        Map<String, Match> found = new HashMap<>();
        // The callbacks are checked only after drain() has run the pending work. The clean file
        // produces no callback.
        Scan.app(context, "bad.app", m -> found.put(m.getId(), m));
        Scan.file(context, bad, m -> found.put(m.getId(), m));
        Scan.file(context, clean, m -> found.put(m.getId(), m));
        drain();
        assertEquals(Set.of("bad.app", bad.getAbsolutePath()), found.keySet());
        assertEquals("AppMal", found.get("bad.app").getMalwareName());
        assertEquals("FileMal", found.get(bad.getAbsolutePath()).getMalwareName());
        // A single-file check quarantines too: the matched file is removed and the clean one
        // stays.
        assertFalse(bad.exists());
        assertTrue(clean.exists());
    }
}
