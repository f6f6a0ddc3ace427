package com.lanrorex.antispy.utility.scanner;

import com.lanrorex.antispy.utility.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * What a scan needs to know about one file: its hashes, its type and, for an archive, the
 * package name in its AndroidManifest.xml. Hashes and package name are read once, on first use.
 */
public class FileReport {
    private static final String MIME_ZIP = "application/zip";
    private static final String MIME_APK = "application/vnd.android.package-archive";
    private static final String MIME_DEFAULT = "application/octet-stream";

    private final File file;
    private String md5;
    private String sha256;
    private String mimetype;
    private Apk apk;

    public FileReport(File file) {
        this.file = file;
    }

    /**
     * Lower-case hex MD5 of the file, or "" when it can't be read.
     */
    public synchronized String md5() {
        hash();
        return md5;
    }

    /**
     * Lower-case hex SHA-256 of the file, or "" when it can't be read.
     */
    public synchronized String sha256() {
        hash();
        return sha256;
    }

    public String path() {
        return file.getAbsolutePath();
    }

    /**
     * The zip type for a file with the zip magic bytes, the apk type for other ".apk" names, else
     * a type guessed from the name, else "application/octet-stream". Read once, on first call.
     */
    public synchronized String mimetype() {
        if (mimetype == null) mimetype = detectMimetype();
        return mimetype;
    }

    private String detectMimetype() {
        if (startsWithZipMagic()) {
            return MIME_ZIP;
        }
        String name = file.getName();
        if (name.toLowerCase().endsWith(".apk")) {
            return MIME_APK;
        }
        String guessed = null;
        try {
            guessed = URLConnection.guessContentTypeFromName(name);
        } catch (Exception ignored) {
        }
        return guessed != null && !guessed.isEmpty() ? guessed : MIME_DEFAULT;
    }

    /**
     * The package info of the file read as an archive, parsed on first call.
     */
    public synchronized Apk apk() {
        if (apk == null) {
            apk = new Apk(readPackageName(file));
        }
        return apk;
    }

    /**
     * Drops the cached hashes and package info. They are read again if asked for.
     */
    public synchronized void release() {
        md5 = null;
        sha256 = null;
        mimetype = null;
        apk = null;
    }

    private void hash() {
        if (md5 != null && sha256 != null) return;
        HashMap<String, String> hashes = null;
        try {
            // calculateSHA closes the stream.
            hashes = Utility.calculateSHA(new String[]{"MD5", "SHA-256"},
                    new FileInputStream(file), true);
        } catch (IOException | RuntimeException ignored) {
        }
        md5 = valueOf(hashes, "MD5");
        sha256 = valueOf(hashes, "SHA-256");
    }

    private static String valueOf(HashMap<String, String> map, String key) {
        if (map == null) return "";
        String value = map.get(key);
        return value != null ? value.toLowerCase() : "";
    }

    private boolean startsWithZipMagic() {
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < head.length) {
                int n = in.read(head, read, head.length - read);
                if (n < 0) return false;
                read += n;
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
        return head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
    }

    /**
     * The package name in the archive's binary manifest, or "" when there is none to read.
     */
    private static String readPackageName(File file) {
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry("AndroidManifest.xml");
            if (entry == null || entry.isDirectory()) return "";
            byte[] data;
            try (InputStream in = zip.getInputStream(entry)) {
                data = readAtMost(in, BinaryManifest.MAX_SIZE);
            }
            if (data == null) return "";
            String pkg = BinaryManifest.packageName(data);
            return pkg != null ? pkg : "";
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    /**
     * All bytes of the stream, or null when there are more than max.
     */
    private static byte[] readAtMost(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            if (out.size() + n > max) return null;
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Package info of an archive. The package name is "" when it couldn't be read.
     */
    public static class Apk {
        private final String packageName;

        Apk(String packageName) {
            this.packageName = packageName;
        }

        public String packageName() {
            return packageName;
        }
    }

    /**
     * A minimal reader of Android's binary XML: it walks the chunks up to the first start
     * element and returns that element's "package" attribute.
     */
    private static final class BinaryManifest {
        static final int MAX_SIZE = 8 * 1024 * 1024;

        private static final int RES_STRING_POOL_TYPE = 0x0001;
        private static final int RES_XML_TYPE = 0x0003;
        private static final int RES_XML_START_ELEMENT_TYPE = 0x0102;
        private static final int UTF8_FLAG = 1 << 8;
        private static final int TYPE_STRING = 0x03;
        private static final int NO_INDEX = -1;

        private final byte[] data;
        private String[] strings;

        private BinaryManifest(byte[] data) {
            this.data = data;
        }

        /**
         * The package name, or null when the data can't be parsed or has none.
         */
        static String packageName(byte[] data) {
            try {
                return new BinaryManifest(data).parse();
            } catch (RuntimeException e) {
                return null;
            }
        }

        private String parse() {
            if (data.length < 8 || u16(0) != RES_XML_TYPE) return null;
            int end = Math.min(data.length, u32(4));
            int offset = u16(2);
            while (offset + 8 <= end) {
                int type = u16(offset);
                int headerSize = u16(offset + 2);
                int size = u32(offset + 4);
                if (headerSize < 8 || size < headerSize || size > end - offset) return null;
                if (type == RES_STRING_POOL_TYPE) {
                    readStringPool(offset, headerSize);
                } else if (type == RES_XML_START_ELEMENT_TYPE) {
                    return packageAttribute(offset, headerSize, size);
                }
                offset += size;
            }
            return null;
        }

        private void readStringPool(int chunk, int headerSize) {
            if (headerSize < 28) return;
            int count = u32(chunk + 8);
            int flags = u32(chunk + 16);
            int stringsStart = u32(chunk + 20);
            int chunkSize = u32(chunk + 4);
            if (count < 0 || count > (chunkSize - headerSize) / 4) return;
            boolean utf8 = (flags & UTF8_FLAG) != 0;
            strings = new String[count];
            for (int i = 0; i < count; i++) {
                int at = chunk + stringsStart + u32(chunk + headerSize + i * 4);
                try {
                    strings[i] = utf8 ? utf8String(at) : utf16String(at);
                } catch (RuntimeException e) {
                    // A broken entry only loses that one string.
                    strings[i] = null;
                }
            }
        }

        /**
         * UTF-8 entry: length in chars, then length in bytes (each 1 or 2 bytes, high bit of
         * the first byte set for 2), then the bytes.
         */
        private String utf8String(int at) {
            int charsLen = u8(at);
            at += (charsLen & 0x80) != 0 ? 2 : 1;
            int bytesLen = u8(at);
            if ((bytesLen & 0x80) != 0) {
                bytesLen = ((bytesLen & 0x7f) << 8) | u8(at + 1);
                at += 2;
            } else {
                at += 1;
            }
            check(at, bytesLen);
            return new String(data, at, bytesLen, StandardCharsets.UTF_8);
        }

        /**
         * UTF-16 entry: length in 16-bit units (one unit, or two with the high bit set in the
         * first), then the little-endian units.
         */
        private String utf16String(int at) {
            int len = u16(at);
            if ((len & 0x8000) != 0) {
                len = ((len & 0x7fff) << 16) | u16(at + 2);
                at += 4;
            } else {
                at += 2;
            }
            if (len < 0 || len > (data.length - at) / 2) {
                throw new IndexOutOfBoundsException();
            }
            return new String(data, at, len * 2, StandardCharsets.UTF_16LE);
        }

        private String packageAttribute(int chunk, int headerSize, int size) {
            // Element body: ns, name, attributeStart, attributeSize, attributeCount, ...
            int body = chunk + headerSize;
            check(body, 20);
            int attributeStart = u16(body + 8);
            int attributeSize = u16(body + 10);
            int attributeCount = u16(body + 12);
            if (attributeSize < 20) return null;
            for (int i = 0; i < attributeCount; i++) {
                int at = body + attributeStart + i * attributeSize;
                if (at + 20 > chunk + size) return null;
                if (!"package".equals(string(u32(at + 4)))) continue;
                int rawValue = u32(at + 8);
                if (rawValue != NO_INDEX) return string(rawValue);
                int dataType = u8(at + 15);
                return dataType == TYPE_STRING ? string(u32(at + 16)) : null;
            }
            return null;
        }

        private String string(int index) {
            if (strings == null || index < 0 || index >= strings.length) return null;
            return strings[index];
        }

        private void check(int at, int length) {
            if (at < 0 || length < 0 || at > data.length - length) {
                throw new IndexOutOfBoundsException();
            }
        }

        private int u8(int at) {
            check(at, 1);
            return data[at] & 0xff;
        }

        private int u16(int at) {
            check(at, 2);
            return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8;
        }

        private int u32(int at) {
            check(at, 4);
            return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8
                    | (data[at + 2] & 0xff) << 16 | (data[at + 3] & 0xff) << 24;
        }
    }
}
