/*
 * Tests Server against local signature lists: loadEntries syncing the Database, packageCheck
 * looking ids up, and cancelAll ending a request in flight. load() turns the callback into one
 * string, so each sync outcome compares as a single value. pointAt aims the app at a raw socket
 * when a test must read the request or have the connection refused. The sync test chains its steps
 * on one database, so each assertion depends on the state the step before left behind.
 */
package com.lanrorex.antispy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import com.lanrorex.antispy.signature.database.Database;
import com.lanrorex.antispy.signature.database.signatures.Signature;
import com.lanrorex.antispy.signature.server.Server;
import com.lanrorex.antispy.utility.Listener;
import com.lanrorex.antispy.utility.TinyDB;
import com.lanrorex.antispy.utility.Utility;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class ServerTest extends AppTestBase {
    /**
     * Cleared at the start of each load, so an answer from an earlier call is never taken for the
     * current one.
     */
    private final List<String> answers = new ArrayList<>();

    /**
     * Runs a forced loadEntries and returns its answer as "version isUpdated emptyResponse" or "error".
     */
    private String load() throws InterruptedException {
        answers.clear();
        Server.loadEntries(context, true, new Listener.ServerResponse() {
            @Override
            public void onError() {
                answers.add("error");
            }

            @Override
            public void onSuccess(String version, boolean isUpdated, boolean emptyResponse) {
                answers.add(version + " " + isUpdated + " " + emptyResponse);
            }
        });
        waitFor(() -> !answers.isEmpty());
        // Only the first answer is returned; a second callback for the same call would go
        // unnoticed.
        return answers.get(0);
    }

    /**
     * Collects each Signature's sha256 field, which holds package names as well, as com.spy shows.
     */
    private static Set<String> keys(Database database) {
        Set<String> keys = new HashSet<>();
        for (Signature signature : database.getSignatures()) keys.add(signature.sha256);
        return keys;
    }

    private void pointAt(ServerSocket socket) {
        new TinyDB(context).putString("server_url", "http://127.0.0.1:" + socket.getLocalPort() + "/");
    }

    @Test
    public void loadEntriesUpdatesSignatures() throws Exception {
        install("com.spy", zip("a", "spy"));
        ApplicationInfo other = install("com.other", zip("b", "other"));
        String sha = Utility.calculateSHA("SHA-256", new File(other.publicSourceDir));
        // The entries are keyed by package, by com.other's APK hash, and by an app that is not
        // installed. Only the first two end up in the database.
        startServer("com.spy\tSpy.A", sha + "\tSpy.B", "com.absent\tSpy.C");
        TinyDB tinyDB = new TinyDB(context);
        Database database = initDevice().database();
        // DeviceStatus.init loads the entries in the background; the check time is saved last
        waitFor(() -> tinyDB.getLong(Database.KEY_SIGNATURE_LAST_CHECK, 0) > 0);
        assertEquals(Set.of("com.spy", sha), keys(database));

        // a local key no longer in the list is removed
        database.addSignature(new Signature("gone", "Old"));
        // An older stored version makes the next load report isUpdated true. cb-3 matches a list
        // of three entries.
        tinyDB.putString(Database.KEY_SIGNATURE_VERSION, "cb-1");
        long before = System.currentTimeMillis();
        // The local key gone is not in the list, so the reply removes it, and the version moves
        // from cb-1 to cb-3.
        assertEquals("cb-3 true false", load());
        assertEquals(Set.of("com.spy", sha), keys(database));
        assertEquals("cb-3", Database.getVersion(context));
        assertTrue(tinyDB.getLong(Database.KEY_SIGNATURE_LAST_CHECK, 0) >= before);
        // an entry for an installed app that is missing locally is added
        database.removeSignature(sha);
        // The version is unchanged, so isUpdated is false. The missing hash is still added back
        // because the installed app's hash was asked for.
        assertEquals("cb-3 false false", load());
        assertEquals(Set.of("com.spy", sha), keys(database));
        // Nothing is missing or stale now, so the reply is empty and emptyResponse is true.
        assertEquals("cb-3 false true", load());
    }

    @Test
    public void loadEntriesWithoutServerFails() throws Exception {
        // Binding and then closing frees the port, so the connection is refused. load gets onError
        // and the stored version stays at the default.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        pointAt(closed);
        initDevice();
        assertEquals("error", load());
        assertEquals(Database.DEFAULT_VERSION, Database.getVersion(context));
    }

    @Test
    public void packageCheckMatchesEveryKindOfId() throws Exception {
        startServer("aaa\tSpy.Sha", "bbb\tSpy.Md5", "com.spy\tSpy.Pkg", "ccc\tSpy.Unasked");
        // One call can carry all three id kinds. Unknown ids are left out, and list entries nobody
        // asked for are not returned.
        assertEquals(Map.of("aaa", "Spy.Sha", "bbb", "Spy.Md5", "com.spy", "Spy.Pkg"), Server.packageCheck(context,
                new String[]{"aaa", "zzz"}, new String[]{"bbb"}, new String[]{"com.spy", "com.clean"}));
        // Null arrays are accepted and add nothing.
        assertEquals(Map.of("com.spy", "Spy.Pkg"), Server.packageCheck(context, null, null, new String[]{"com.spy"}));
    }

    @Test
    public void cancelAllEndsPendingCheck() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept gives up after ten seconds rather than hanging the test when no request
            // arrives.
            socket.setSoTimeout(10000);
            pointAt(socket);
            // nothing to send: no request (else it would hang here and be the one read below)
            assertEquals(Map.of(), Server.packageCheck(context, null, new String[]{"", null}, null));
            CompletableFuture<HashMap<String, String>> check = CompletableFuture.supplyAsync(() ->
                    Server.packageCheck(context, new String[]{"abc"}, null, new String[]{""}));
            try (Socket client = socket.accept()) {
                InputStream in = client.getInputStream();
                String request = "";
                // Reads one byte at a time until the body closes with } or the stream ends. Each
                // byte becomes one char, which fits the ASCII request here.
                for (int c; !request.endsWith("}") && (c = in.read()) >= 0; ) request += (char) c;
                // null arrays and empty ids are left out of the request
                assertTrue(request, request.endsWith("\r\n\r\n{\"sha256\":[\"abc\"]}"));
                // cancelAll while the request awaits its answer makes packageCheck return an empty
                // map within five seconds.
                Server.cancelAll(context);
                assertEquals(Map.of(), check.get(5, TimeUnit.SECONDS));
            }
        }
    }
}
