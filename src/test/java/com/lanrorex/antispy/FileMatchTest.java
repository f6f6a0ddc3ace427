/*
 * Exercises FileMatch quarantine and restore. Quarantining turns a file under external storage
 * into a transformed copy in the app's Quarantine folder and deletes the file. Restoring writes
 * the content back and deletes the copy. The ERROR_RESTORE codes separate the cases: a refused
 * target path, no copy, and a copy that no longer decrypts. One case builds a copy in an older
 * chunked format, encrypting with FileMatch's own private KEY and IV read by reflection, and shows
 * it still restores.
 */
package com.lanrorex.antispy;

import static com.lanrorex.antispy.signature.scan.match.FileMatch.ERROR_RESTORE.*;
import static org.junit.Assert.*;

import android.os.Environment;

import com.lanrorex.antispy.signature.scan.match.FileMatch;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileMatchTest extends AppTestBase {
    /**
     * Seeded with 7, so every run uses the same 20000 bytes, which is more than two 8192-byte
     * chunks.
     */
    private static final byte[] DATA = new byte[20000];

    static {
        new Random(7).nextBytes(DATA);
    }

    private static File onStorage(String name) {
        // Test files live in the Download folder of external storage, where they are quarantined
        // from and restored to.
        return new File(Environment.getExternalStorageDirectory(), "Download/" + name);
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void quarantineThenRestoreGivesBackTheFile() throws Exception {
        File original = write(onStorage("a.bin"), DATA);
        FileMatch m = new FileMatch(original);
        m.createQFile(context);
        File q = m.getQFile();
        assertEquals(new File(context.getFilesDir(), "Quarantine"), q.getParentFile());
        assertFalse(original.exists());
        // The stored copy differs from the plain bytes, so quarantine does not copy content as is.
        assertFalse(Arrays.equals(DATA, read(q)));
        File outside = new File(context.getFilesDir(), "out.bin");
        // Passing true with a target inside the app's files folder is refused with MISSING_ROOT,
        // and nothing is written there.
        assertEquals(MISSING_ROOT, m.restore(context, outside.getPath(), true));
        assertFalse(outside.exists());
        assertEquals(SUCCESS, m.restore(context));
        assertArrayEquals(DATA, read(original));
        assertFalse(q.exists());
    }

    @Test
    public void failedCopyOrRestoreKeepsTheFile() throws Exception {
        File original = write(onStorage("keep.bin"), DATA);
        // A file where the quarantine folder belongs stops the copy.
        File blocked = write(new File(context.getFilesDir(), "Quarantine"), new byte[1]);
        FileMatch m = new FileMatch(original);
        m.createQFile(context);
        // With the folder path blocked, no quarantine file is set. Restore then reports GENERAL
        // and the file on storage is left as it was.
        assertNull(m.getQFile());
        assertEquals(GENERAL, m.restore(context));
        assertArrayEquals(DATA, read(original));
        blocked.delete();
        m.createQFile(context);
        File q = m.getQFile();
        // Cutting the copy to 100 bytes makes it undecryptable. Restore reports WRITE and keeps
        // the copy, while the file deleted at quarantine stays gone.
        write(q, Arrays.copyOf(read(q), 100));
        assertEquals(WRITE, m.restore(context));
        assertTrue(q.exists());
        assertFalse(original.exists());
    }

    @Test
    public void legacyChunkedFileRestores() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(constant("KEY"), "AES"), new IvParameterSpec(constant("IV")));
        // each chunk of up to 8192 bytes encrypted on its own: 8192, 8192, 3616
        ByteArrayOutputStream old = new ByteArrayOutputStream();
        for (int i = 0; i < DATA.length; i += 8192)
            old.write(cipher.doFinal(DATA, i, Math.min(8192, DATA.length - i)));
        File q = write(new File(context.getFilesDir(), "Quarantine/old"), old.toByteArray());
        FileMatch m = new FileMatch(onStorage("old.bin"));
        m.setQPath(q.getPath());
        assertEquals(SUCCESS, m.restore(context));
        assertArrayEquals(DATA, read(onStorage("old.bin")));
        assertFalse(q.exists());
        // A chunk that no longer decrypts fails the restore; the rest is not passed off as the file.
        write(q, Arrays.copyOf(old.toByteArray(), old.size() - 1));
        FileMatch broken = new FileMatch(onStorage("broken.bin"));
        broken.setQPath(q.getPath());
        assertEquals(WRITE, broken.restore(context));
        assertTrue(q.exists());
        assertFalse(onStorage("broken.bin").exists());
    }

    /**
     * Reads a private static byte array of FileMatch by name, so the test encrypts exactly as the
     * class would.
     */
    private static byte[] constant(String name) throws Exception {
        Field field = FileMatch.class.getDeclaredField(name);
        field.setAccessible(true);
        return (byte[]) field.get(null);
    }
}
