package com.lanrorex.antispy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.lanrorex.antispy.signature.database.DatabaseChooser;
import com.lanrorex.antispy.signature.scan.Scan;
import com.lanrorex.antispy.utility.TinyDB;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import needle.Needle;
import signatureserver.SignatureServer;

/**
 * Shared set-up: a fresh app state for each test, the signature server stand-in on a free port,
 * apps installed from files the test writes, and waiting for background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Context context;
    protected HttpServer server;

    @Before
    public void resetApp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Scan.stop(context);
        setStatic(DeviceStatus.class, "instance", null);
        DatabaseChooser old = (DatabaseChooser) setStatic(DatabaseChooser.class, "INSTANCE", null);
        if (old != null) old.close();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private static Object setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }

    /**
     * Starts the signature server stand-in with the given list lines ("key\tname") and points the
     * app at it.
     */
    protected void startServer(String... lines) throws IOException {
        File list = new File(context.getCacheDir(), "signatures.tsv");
        Files.write(list.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        server = SignatureServer.start(0, list.toPath());
        new TinyDB(context).putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    protected static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * A zip of name/content pairs.
     */
    protected static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Installs an app whose APK is the given bytes, written to a file of the test's.
     */
    protected ApplicationInfo install(String packageName, byte[] apk) throws IOException {
        File file = write(new File(context.getFilesDir(), "apks/" + packageName + ".apk"), apk);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.lastUpdateTime = System.currentTimeMillis();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = packageName;
        info.applicationInfo.sourceDir = file.getAbsolutePath();
        info.applicationInfo.publicSourceDir = file.getAbsolutePath();
        shadowOf(context.getPackageManager()).installPackage(info);
        return info.applicationInfo;
    }

    /**
     * Runs the main looper until the condition holds; fails after twenty seconds.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Runs the main looper, waits until every task queued so far on the app's background pool
     * (Needle's default, FIFO) has finished, then runs the UI work they posted.
     */
    protected static void drain() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // All pool threads can only meet at the barrier once the earlier tasks are done.
        CyclicBarrier all = new CyclicBarrier(Needle.DEFAULT_POOL_SIZE + 1);
        for (int i = 0; i < Needle.DEFAULT_POOL_SIZE; i++)
            Needle.onBackgroundThread().execute(() -> {
                try {
                    all.await(10, TimeUnit.SECONDS);
                } catch (Exception ignored) {
                }
            });
        all.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app's state as the start screen makes it, with its quarantine loaded.
     */
    protected DeviceStatus initDevice() throws InterruptedException {
        DeviceStatus.init(context);
        DeviceStatus status = DeviceStatus.getInstance();
        waitFor(() -> status.quarantine().fullyLoaded());
        return status;
    }
}
