/*
 * Checks the signature Database in two ways. Constructing it records installed apps with the
 * SHA-256 of their APK file, and this happens in the background. Bulk removal of signatures leaves
 * the others in place, and a stored signature matches an app by either its package name or its
 * package hash.
 */
package com.lanrorex.antispy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanrorex.antispy.signature.database.Database;
import com.lanrorex.antispy.signature.database.signatures.Signature;
import com.lanrorex.antispy.signature.database.userapps.UserApp;

import org.junit.Test;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

public class DatabaseTest extends AppTestBase {

    @Test
    public void recordsInstalledAppsWithSha256() throws Exception {
        byte[] apk = zip("classes.dex", "app");
        install("com.example.app", apk);
        Database database = new Database(context);
        // The record appears only after background work, so the test polls the main looper until
        // it exists.
        waitFor(() -> database.getUserApp("com.example.app") != null);
        // The expected value is the lowercase hex that HexFormat.of() gives for the digest of the
        // exact bytes written as the APK.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        assertEquals(sha, database.getUserApp("com.example.app").packageSha256);
    }

    @Test
    public void removesSignaturesInChunksAndFindsByEitherKey() {
        Database database = new Database(context);
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < 120; i++) {
            keys.add("key" + i);
            database.addSignature(new Signature("key" + i, "Spy"));
        }
        // These two survive the removal: one key equals a package name and the other a package
        // hash.
        database.addSignature(new Signature("com.spy", "Spy.Pkg"));
        database.addSignature(new Signature("abc", "Spy.Sha"));
        // 120 keys are deleted as 50, 50 and 20
        database.removeSignatures(keys);
        assertEquals(2, database.getSignatures().size());

        UserApp app = new UserApp("com.spy", 0);
        app.packageSha256 = "none";
        // The hash "none" matches no key, so this hit comes from the package name. After the
        // rename, only the hash "abc" can match.
        assertEquals("Spy.Pkg", database.containsSignatureFor(app).malware);
        app.packageName = "com.clean";
        assertNull(database.containsSignatureFor(app));
        app.packageSha256 = "abc";
        assertEquals("Spy.Sha", database.containsSignatureFor(app).malware);
    }
}
