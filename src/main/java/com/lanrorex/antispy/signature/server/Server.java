package com.lanrorex.antispy.signature.server;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.lanrorex.antispy.DeviceStatus;
import com.lanrorex.antispy.R;
import com.lanrorex.antispy.signature.database.Database;
import com.lanrorex.antispy.signature.database.signatures.Signature;
import com.lanrorex.antispy.utility.Listener;
import com.lanrorex.antispy.utility.TinyDB;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import needle.Needle;
import needle.UiRelatedTask;

/**
 * Client of the signature server: JSON over HTTP POST to base + "check" and base + "signatures".
 * The base URL is the TinyDB key "server_url", or R.string.server_url when that is not set.
 */
public class Server {
    private static final String KEY_SERVER_URL = "server_url";
    private static final String ENDPOINT_CHECK = "check";
    private static final String ENDPOINT_SIGNATURES = "signatures";
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;

    private static final Gson GSON = new Gson();

    /**
     * Connections of the requests in progress. cancelAll empties it, so a request whose connection
     * is no longer in it when its answer arrives was cancelled.
     */
    private static final Set<HttpURLConnection> OPEN_CONNECTIONS = new HashSet<>();

    private Server() {
    }

    /**
     * Asks the server which of the given SHA-256s, MD5s and package names are known. A null array
     * is left out of the request; null and empty ids are dropped, and with nothing left to send no
     * request is made. Blocks, so call it off the UI thread.
     *
     * @return matched id (a sha256, md5 or package name) to malware name; empty on any failure or
     * when cancelled
     */
    public static HashMap<String, String> packageCheck(
            Context context, String[] sha256, String[] md5, String[] packages) {
        HashMap<String, String> result = new HashMap<>();

        CheckRequest request = new CheckRequest();
        request.sha256 = ids(sha256);
        request.md5 = ids(md5);
        request.packages = ids(packages);
        if (request.sha256 == null && request.md5 == null && request.packages == null) {
            return result;
        }

        CheckResponse response = post(context, ENDPOINT_CHECK, request, CheckResponse.class);
        if (response == null || response.matches == null) return result;

        for (Map.Entry<String, String> entry : response.matches.entrySet()) {
            if (entry.getKey() == null) continue;
            result.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        return result;
    }

    /**
     * Same as loadEntries(context, force, true, true, true, listener).
     */
    public static void loadEntries(Context context, boolean force, Listener.ServerResponse listener) {
        loadEntries(context, force, true, true, true, listener);
    }

    /**
     * Updates the local signature database in the background. Sends the local version and, as
     * the flags say, the installed package names, their SHA-256s (of apps changed since the last
     * check, or of all apps when force is set or no check was done yet) and the local signature
     * keys; stores the entries the server adds and removes, then saves the new version and the
     * check time. The listener (may be null) is answered on the UI thread.
     */
    public static void loadEntries(
            final Context context,
            final boolean force,
            final boolean sendPackages,
            final boolean sendSha256,
            final boolean sendSignatures,
            final Listener.ServerResponse listener) {
        Needle.onBackgroundThread().execute(new UiRelatedTask<UpdateResult>() {
            @Override
            protected UpdateResult doWork() {
                try {
                    return update(context, force, sendPackages, sendSha256, sendSignatures);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void thenDoUiRelatedWork(UpdateResult result) {
                if (listener == null) return;
                if (result == null) {
                    listener.onError();
                } else {
                    listener.onSuccess(result.version, result.versionChanged, result.emptyResponse);
                }
            }
        });
    }

    /**
     * Disconnects every request in progress; each of them then ends as a failure.
     */
    public static void cancelAll(Context context) {
        List<HttpURLConnection> connections;
        synchronized (OPEN_CONNECTIONS) {
            connections = new ArrayList<>(OPEN_CONNECTIONS);
            OPEN_CONNECTIONS.clear();
        }
        for (HttpURLConnection connection : connections) {
            try {
                connection.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The work of loadEntries, on a background thread. Returns null on any failure.
     */
    private static UpdateResult update(
            Context context, boolean force, boolean sendPackages, boolean sendSha256, boolean sendSignatures) {
        // waits while DeviceStatus.init is still building the state
        DeviceStatus status = DeviceStatus.getInstance();
        Database database = status == null ? null : status.database();
        if (database == null) return null;

        TinyDB tinyDB = new TinyDB(context);
        // taken before the request, so apps changed while it runs are sent again next time
        long checkTime = System.currentTimeMillis();
        long lastCheck = tinyDB.getLong(Database.KEY_SIGNATURE_LAST_CHECK, 0);
        boolean all = force || lastCheck <= 0;
        String localVersion = Database.getVersion(context);

        SignaturesRequest request = new SignaturesRequest();
        request.version = localVersion;
        if (sendPackages) {
            request.packages = list(all ? database.getAllPackageNames() : database.getMissingPackageNames(lastCheck));
        }
        if (sendSha256) {
            request.sha256 = list(all ? database.getAllPackageSha() : database.getMissingPackageSha(lastCheck));
        }
        if (sendSignatures) {
            List<String> keys = new ArrayList<>();
            List<Signature> signatures = database.getSignatures();
            if (signatures != null) {
                for (Signature signature : signatures) {
                    if (signature != null) keys.add(signature.sha256);
                }
            }
            request.signatures = list(keys);
        }

        SignaturesResponse response = post(context, ENDPOINT_SIGNATURES, request, SignaturesResponse.class);
        if (response == null || response.version == null || response.version.isEmpty()) return null;

        List<String> remove = list(response.remove);
        if (!remove.isEmpty()) database.removeSignatures(remove);

        int added = 0;
        if (response.add != null) {
            for (Map.Entry<String, String> entry : response.add.entrySet()) {
                if (entry.getKey() == null || entry.getKey().isEmpty()) continue;
                database.addSignature(new Signature(entry.getKey(), entry.getValue()));
                added++;
            }
        }

        tinyDB.putString(Database.KEY_SIGNATURE_VERSION, response.version);
        tinyDB.putLong(Database.KEY_SIGNATURE_LAST_CHECK, checkTime);
        return new UpdateResult(response.version, !response.version.equals(localVersion),
                added == 0 && remove.isEmpty());
    }

    /**
     * POSTs body as JSON to base + endpoint and reads the answer as type. Returns null on any
     * failure: no server, a status other than 200, bad JSON, or a cancel by cancelAll.
     */
    private static <T> T post(Context context, String endpoint, Object body, Class<T> type) {
        HttpURLConnection connection = null;
        try {
            byte[] payload = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(baseUrl(context) + endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(payload.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            synchronized (OPEN_CONNECTIONS) {
                OPEN_CONNECTIONS.add(connection);
            }

            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            T result;
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                result = GSON.fromJson(reader, type);
            }
            return isOpen(connection) ? result : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                synchronized (OPEN_CONNECTIONS) {
                    OPEN_CONNECTIONS.remove(connection);
                }
                connection.disconnect();
            }
        }
    }

    private static boolean isOpen(HttpURLConnection connection) {
        synchronized (OPEN_CONNECTIONS) {
            return OPEN_CONNECTIONS.contains(connection);
        }
    }

    private static String baseUrl(Context context) {
        String url = new TinyDB(context).getString(KEY_SERVER_URL, null);
        if (url == null || url.trim().isEmpty()) {
            url = context.getString(R.string.server_url);
        }
        url = url.trim();
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * The non-empty ids of an array, or null (field left out) when there are none.
     */
    private static List<String> ids(String[] values) {
        List<String> ids = values == null ? null : list(Arrays.asList(values));
        return ids == null || ids.isEmpty() ? null : ids;
    }

    /**
     * The non-empty values of a collection, never null.
     */
    private static List<String> list(Collection<String> values) {
        List<String> list = new ArrayList<>();
        if (values == null) return list;
        for (String value : values) {
            if (value != null && !value.isEmpty()) list.add(value);
        }
        return list;
    }

    /**
     * {"sha256":[..],"md5":[..],"packages":[..]}; null fields are left out.
     */
    private static final class CheckRequest {
        @SerializedName("sha256")
        List<String> sha256;
        @SerializedName("md5")
        List<String> md5;
        @SerializedName("packages")
        List<String> packages;
    }

    /**
     * {"matches":{"id":"malware name",...}}
     */
    private static final class CheckResponse {
        @SerializedName("matches")
        Map<String, String> matches;
    }

    /**
     * {"version":"cb-0","packages":[..],"sha256":[..],"signatures":[..]}; unsent fields are left out.
     */
    private static final class SignaturesRequest {
        @SerializedName("version")
        String version;
        @SerializedName("packages")
        List<String> packages;
        @SerializedName("sha256")
        List<String> sha256;
        @SerializedName("signatures")
        List<String> signatures;
    }

    /**
     * {"version":"cb-3","add":{"key":"malware name",...},"remove":["key",...]}
     */
    private static final class SignaturesResponse {
        @SerializedName("version")
        String version;
        @SerializedName("add")
        Map<String, String> add;
        @SerializedName("remove")
        List<String> remove;
    }

    private static final class UpdateResult {
        final String version;
        final boolean versionChanged;
        final boolean emptyResponse;

        UpdateResult(String version, boolean versionChanged, boolean emptyResponse) {
            this.version = version;
            this.versionChanged = versionChanged;
            this.emptyResponse = emptyResponse;
        }
    }
}
