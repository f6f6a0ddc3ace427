package com.lanrorex.antispy.utility.scanner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class FileHelper {

    /**
     * The children of a folder; empty when it can't be read.
     */
    public static File[] getContent(File dir) {
        File[] files = dir.listFiles();
        return files != null ? files : new File[0];
    }

    /**
     * Hands each consecutive chunk of the file to the callback; only the last one may be shorter.
     */
    public static void readFile(File file, int chunkSize, ChunkCallback callback) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[chunkSize];
            int filled;
            do {
                filled = 0;
                int n;
                while (filled < chunkSize && (n = in.read(buffer, filled, chunkSize - filled)) != -1)
                    filled += n;
                if (filled > 0)
                    callback.onChunk(Arrays.copyOf(buffer, filled));
            } while (filled == chunkSize);
        }
    }

    public interface ChunkCallback {
        void onChunk(byte[] data);
    }
}
