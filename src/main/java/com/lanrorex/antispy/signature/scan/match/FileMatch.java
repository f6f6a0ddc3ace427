/*
 * Records the scan result for one file and moves the file into and out of an app-private
 * quarantine folder. createQFile encrypts it with AES/CBC into a randomly named file there, stores
 * that path in qPath and marks the stream format with encodeEngine 1; restore reads qPath and
 * encodeEngine back to pick a decryption path, checks the destination and writes the plain file.
 * qPath is the state both depend on, and restore refuses to run while it is null. As in AppMatch,
 * the type only rises and null hashes read as empty strings.
 */
package com.lanrorex.antispy.signature.scan.match;

import android.content.Context;

import com.lanrorex.antispy.signature.scan.AI;
import com.lanrorex.antispy.utility.Utility;
import com.lanrorex.antispy.utility.scanner.FileHelper;
import com.lanrorex.antispy.utility.scanner.Storage;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileMatch {

    /**
     * Key and IV are shared by every encode and decode method here; a quarantine file can only be
     * decrypted with the same bytes it was written with, so changing either makes existing
     * quarantine files unreadable.
     */
    private static final byte[] IV = new byte[]{0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,};
    // 16-byte AES key
    private static final byte[] KEY = new byte[]{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y', '!',};
    @SerializedName("fPath")
    private String fPath;
    @SerializedName("fName")
    private String fName;
    @SerializedName("qPath")
    private String qPath;
    @SerializedName("malwareName")
    private String malwareName;
    @SerializedName("type")
    private AI.Type type = AI.Type.NONE;
    @SerializedName("sha256")
    private String sha256;
    @SerializedName("md5")
    private String md5;
    /**
     * Format of the quarantine copy: null or 0 means the older chunked format, 1 means one
     * continuous cipher stream as written by createQFile; being boxed, it stays null when the JSON
     * has no value.
     */
    @SerializedName("encodeEngine")
    private Integer encodeEngine;

    public FileMatch(File file) {
        this.fName = file.getName();
        this.fPath = file.getAbsolutePath();
    }

    /**
     * Decrypts one complete ciphertext and writes the result, rethrowing any failure unchecked as
     * IllegalStateException, so the chunk callback in restore needs no checked-exception handling.
     */
    private static void decodeAndWrite(FileOutputStream os, byte[] data) {
        try {
            os.write(decodeFile(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void writeDecoded(FileOutputStream os, byte[] data) {
        decodeAndWrite(os, data);
    }

    /**
     * Streams the whole source through one decrypting cipher in 8 KB reads; CipherInputStream
     * removes the padding at the end, and closing it also closes the input stream, while out is
     * left for the caller to close.
     */
    private static void decodeFile(FileInputStream file, FileOutputStream out) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec key = new SecretKeySpec(KEY, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(IV);
        cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);

        try (CipherInputStream cipherInputStream = new CipherInputStream(file, cipher)) {
            byte buf[] = new byte[1024 * 8];
            int numRead;
            while ((numRead = cipherInputStream.read(buf)) != -1) {
                out.write(buf, 0, numRead);
            }
            out.flush();
        }
    }

    /**
     * Decrypts a whole buffer at once; a length that is not a multiple of 16 or bad padding makes
     * doFinal throw.
     */
    private static byte[] decodeFile(byte[] data)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec key = new SecretKeySpec(KEY, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(IV);
        cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
        return cipher.doFinal(data);
    }

    /**
     * Encrypts chunk by chunk into one continuous ciphertext; closing the CipherOutputStream
     * writes the final padded block, so n input bytes give (n / 16 + 1) * 16 bytes with integer
     * division, e.g. 20 bytes become 32 and 16 bytes become 32.
     */
    private static void encodeFile(FileInputStream in, FileOutputStream out) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException {

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec key = new SecretKeySpec(KEY, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(IV);
        cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
        try (CipherOutputStream cipherOutputStream = new CipherOutputStream(out, cipher)) {
            byte[] buf = new byte[1024 * 8];
            int numRead;
            while ((numRead = in.read(buf)) != -1) {
                cipherOutputStream.write(buf, 0, numRead);
            }
            cipherOutputStream.flush();
        }
    }

    private static byte[] encodeFile(byte[] data) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec key = new SecretKeySpec(KEY, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(IV);
        cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);

        return cipher.doFinal(data);
    }

    /**
     * A missing engine value is read as 0, the older chunked format, and stored.
     */
    private int getEncodeEngine() {
        if (encodeEngine == null) encodeEngine = 0;
        return encodeEngine;
    }

    private String getQPath() {
        return this.qPath;
    }

    /**
     * Quarantine files live under the app's internal files directory.
     */
    private static File getQuarantineFolder(Context context) {
        File qFolder = new File(context.getFilesDir(), "Quarantine");
        if (!qFolder.exists()) qFolder.mkdir();
        return qFolder;
    }

    /**
     * Same merge rule as AppMatch.combine without tags: a blank name is ignored and the type only
     * rises.
     */
    public void combine(FileMatch match) {
        if (match == null) return;
        setMalwareName(match.malwareName);
        setType(match.getType());
    }

    /**
     * Quarantines the file once; a match that already has a qPath is left unchanged.
     */
    public void createQFile(Context context) {
        if (getQPath() != null) return;
        final File f = new File(this.fPath);

        final File qFolder = getQuarantineFolder(context);
        final String[] qFolderList = qFolder.list();
        // list() returns null when the folder cannot be read, which is treated as an empty folder.
        final ArrayList<String> qFileNames = new ArrayList<>(Arrays.asList(qFolderList == null ? new String[0] : qFolderList));
        String qFileName = null;
        // Draws UUIDs until one is not already a name in the folder, so an existing quarantine
        // file is never overwritten.
        while (qFileName == null || qFileNames.contains(qFileName)) {
            qFileName = UUID.randomUUID().toString();
        }

        try {
            final File qFile = new File(qFolder, qFileName);
            if (!qFile.exists()) qFile.createNewFile();

            // qPath and engine 1 are set before copying; the catch below removes the named file
            // and resets qPath, so a failed copy is not treated as quarantined.
            this.qPath = qFile.getAbsolutePath();
            setEncodeEngine(1);

            try (FileInputStream in = new FileInputStream(f); FileOutputStream out = new FileOutputStream(qFile)) {
                encodeFile(in, out);
            }
            // The original is deleted only when Utility.override returns true; otherwise it stays
            // beside its encrypted copy.
            if (Utility.override(f, false)) f.delete();
        } catch (Exception e) {
            e.printStackTrace();
            // The original stays where it is; the partial copy does not count as quarantined.
            new File(qFolder, qFileName).delete();
            this.qPath = null;
        }
    }

    /**
     * Equal when path and md5 match, with a null md5 read as "", so the same path with different
     * content counts as a different match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FileMatch fileMatch = (FileMatch) o;
        return Objects.equals(getFPath(), fileMatch.getFPath()) && Objects.equals(getMd5(), fileMatch.getMd5());
    }

    /**
     * Only verdict and name feed this, so a change of path or hashes alone leaves it unchanged.
     */
    public int fingerprint() {
        return getType().hashCode() + getMalwareName().hashCode();
    }

    public String getFPath() {
        return this.fPath;
    }

    public File getFile() {
        return new File(this.fPath);
    }

    public String getMalwareName() {
        if (malwareName == null || malwareName.equals("null"))
            malwareName = "";
        return malwareName;
    }

    public String getMd5() {
        if (md5 == null)
            md5 = "";
        return md5;
    }

    public String getName() {
        return fName;
    }

    public File getQFile() {
        if (this.qPath == null) return null;
        return new File(qPath);
    }

    public String getSha256() {
        if (sha256 == null)
            sha256 = "";
        return sha256;
    }

    public AI.Type getType() {
        return type;
    }

    public boolean isMalware() {
        return this.type == AI.Type.MALWARE;
    }

    public boolean isSuspicious() {
        return this.type == AI.Type.SUSPICIOUS;
    }

    public boolean isWarning() {
        return this.type == AI.Type.WARNING;
    }

    /**
     * Restores to the path the file was found at, with the storage-root check on.
     */
    public ERROR_RESTORE restore(Context context) {
        return restore(context, this.fPath, true);
    }

    // copy and decrypt a file from quarantine to a given file destination
    public ERROR_RESTORE restore(Context context, String dstFile, boolean shouldCheckRoot) {
        if (qPath == null) return ERROR_RESTORE.GENERAL; // never quarantined, or the copy failed
        File src = new File(qPath);
        File dst = null;

        boolean isRootDstFile;
        try {
            dst = new File(dstFile);
            // Without the check every destination is allowed; with it the path must start with a
            // registered storage path.
            isRootDstFile = !shouldCheckRoot;
            if (shouldCheckRoot) {
                for (Storage storage : Storage.get(context)) { // allow only if root path has been registered
                    // Case-insensitive prefix test: a destination of
                    // /storage/emulated/0/Download/a.apk passes for a storage path of
                    // /storage/emulated/0.
                    if (dst.getAbsolutePath().toLowerCase().startsWith(storage.getPath().toLowerCase())) {
                        isRootDstFile = true;
                        break;
                    }
                }
            }
            if (!isRootDstFile) {
                return ERROR_RESTORE.MISSING_ROOT;
            }

            try {
                // A failure here is only logged; createNewFile below then throws and the outer
                // catch returns GENERAL.
                File parentFolder = dst.getParentFile();
                if (parentFolder != null)
                    parentFolder.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!dst.exists()) dst.createNewFile();

            // Engine 1 files are one continuous ciphertext and must be decrypted as a single
            // stream; on error the partial destination is removed and WRITE returned.
            if (getEncodeEngine() == 1) {
                try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst)) {
                    decodeFile(in, out);
                } catch (Exception e) {
                    e.printStackTrace();
                    dst.delete();
                    return ERROR_RESTORE.WRITE;
                }
            } else {
                // older quarantine files: decrypt chunk by chunk (8 KB plus one padding block)
                try (FileOutputStream out = new FileOutputStream(dst)) {
                    // Each 8208-byte read is the full ciphertext of one 8192-byte plain chunk
                    // (8192 is a multiple of 16, so padding adds a whole block), and a shorter
                    // last read holds the final chunk; each is decrypted on its own with doFinal.
                    FileHelper.readFile(src, 1024 * 8 + 16, data -> decodeAndWrite(out, data));
                } catch (Exception e) {
                    e.printStackTrace();
                    dst.delete();
                    return ERROR_RESTORE.WRITE;
                }
            }

            // Zero-length output counts as a failed write, and the empty file is removed.
            if (!dst.exists() || dst.length() <= 0) {
                dst.delete();
                return ERROR_RESTORE.WRITE;
            }

            // The encrypted copy is deleted only after the restored file exists and is non-empty.
            src.delete();
            return ERROR_RESTORE.SUCCESS;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when an unexpected exception, such as failing to create the destination, escapes
        // the steps above.
        return ERROR_RESTORE.GENERAL;
    }

    public void setEncodeEngine(Integer encodeEngine) {
        this.encodeEngine = encodeEngine;
    }

    public void setFPath(String fPath) {
        this.fPath = fPath;
    }

    public void setMalwareName(String malwareName) {
        if (malwareName == null || malwareName.equals("null") || malwareName.isEmpty())
            return;
        this.malwareName = malwareName;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * Null or empty values are ignored, so this setter never clears an existing qPath.
     */
    public void setQPath(String qPath) {
        if (qPath == null || qPath.isEmpty())
            return;
        this.qPath = qPath;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    /**
     * Same rule as AppMatch.setType: an equal or lower risk never replaces the current level.
     */
    public void setType(AI.Type type) {
        if (this.type.risk() < type.risk())
            this.type = type;
    }

    @Override
    public String toString() {
        return "FileMatch{" +
                "fFile: " + fPath +
                ";" +
                "malwareName: " + malwareName +
                ";" +
                '}';
    }

    /**
     * Restore outcome: GENERAL when there is no quarantine copy or an unexpected error occurs,
     * MISSING_ROOT when the destination lies under no registered storage path, WRITE when
     * decryption fails or gives an empty file.
     */
    public enum ERROR_RESTORE {
        SUCCESS, GENERAL, MISSING_ROOT, WRITE;
    }
}
