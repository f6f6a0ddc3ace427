/*
 * Builds the storage roots from the primary external storage plus each app-specific external files
 * folder cut back to its root. The LinkedHashSet drops duplicate paths and keeps the primary root
 * first.
 */
package com.lanrorex.antispy.utility.scanner;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A mounted storage root.
 */
public class Storage {
    private final String path;

    private Storage(String path) {
        this.path = path;
    }

    /**
     * The primary external storage and the roots of the app's external files folders, each once.
     */
    public static List<Storage> get(Context context) {
        LinkedHashSet<String> roots = new LinkedHashSet<>();
        roots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        for (File dir : context.getExternalFilesDirs(null)) {
            // Entries are null for a volume that is currently unavailable.
            if (dir == null) continue;
            // <root>/Android/data/<package>/files
            String path = dir.getAbsolutePath();
            int index = path.indexOf("/Android/data/");
            // Example: /storage/sd/Android/data/p/files becomes /storage/sd. A path without the
            // marker, or with it at index 0, is kept whole.
            roots.add(index > 0 ? path.substring(0, index) : path);
        }
        List<Storage> storages = new ArrayList<>();
        for (String root : roots)
            storages.add(new Storage(root));
        return storages;
    }

    public String getPath() {
        return path;
    }
}
