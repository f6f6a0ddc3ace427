/*
 * Runs malware checks on the device: on one installed app, on one file, or as a whole scan of
 * installed packages and, for a full scan, of files found under every storage root. Each check
 * hashes its target locally with MD5 and SHA-256, and adds package names for apps and APK-like
 * files. It sends these keys to Server.packageCheck and turns each answer into an AppMatch or
 * FileMatch wrapped in a Match. Hashing and network work run on a Needle background thread, and
 * results reach the listener in the UI-side callbacks. Only one whole scan exists at a time. It is
 * held in the static backgroundTask, which start sets, stop or the task's completion clears, and
 * isRunning and forceUpdate read.
 */
package com.lanrorex.antispy.signature.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.lanrorex.antispy.R;
import com.lanrorex.antispy.signature.scan.match.AppMatch;
import com.lanrorex.antispy.signature.scan.match.FileMatch;
import com.lanrorex.antispy.signature.scan.match.Match;
import com.lanrorex.antispy.signature.server.Server;
import com.lanrorex.antispy.utility.Listener;
import com.lanrorex.antispy.utility.Utility;
import com.lanrorex.antispy.utility.scanner.FileHelper;
import com.lanrorex.antispy.utility.scanner.FileReport;
import com.lanrorex.antispy.utility.scanner.OnlineHash;
import com.lanrorex.antispy.utility.scanner.Progress;
import com.lanrorex.antispy.utility.scanner.Storage;
import com.lanrorex.antispy.utility.scanner.UiRelatedCancelableProgressTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import needle.Needle;
import needle.UiRelatedTask;

public class Scan {

    /**
     * SHA-256 hex digests compared against each scanned file's SHA-256 before any server query; a
     * hit is reported locally as malware under the fixed EICAR test name, and that file's hashes
     * are never added to an online query.
     */
    private static final String[] EICAR = {
            "2546dcffc5ad854d4ddc64fbf056871cd5a00f2471cb7a5bfd4ac23b6e9eedad",
            "e1105070ba828007508566e28a2b8d4c65d192e9eaf3b7868382b7cae747b397",
            "275a021bbfb6489e54d471899f7db9d1663fc695ec2fe2a2c4538aabf651fd0f"
    };

    /**
     * Gives file() and the whole-scan file loop the same digest list, which both wrap with
     * Arrays.asList for a contains check.
     */
    public static String[] getEicarHashes() {
        return EICAR;
    }

    /**
     * Chooses what start() gathers: fast and full both load the installed packages, only full also
     * walks the storage roots, and custom loads no packages.
     */
    public enum Type {fast, full, custom}
    /**
     * The one running whole scan, or null when none runs; start refuses to begin while it is set,
     * and thenDoUiRelatedWork and stop reset it to null.
     */
    private static UiRelatedCancelableProgressTask<Boolean, Object> backgroundTask = null;

    /**
     * Checks one installed package by hashing its APK and sending that SHA-256, MD5 and package
     * name to the server in a single call. The listener gets a Match for every check that finishes
     * without an exception, flagged or not, and nothing when the lookup or hashing throws.
     */
    public static void app(
            final Context context,
            final String pkgName,
            final Listener.PackageChanged listener)
    {
        Needle.onBackgroundThread().execute(new UiRelatedTask<Match>() {
            @Override
            public Match doWork() {
                try {
                    // Throws PackageManager.NameNotFoundException for an unknown package name,
                    // which the catch below turns into a null result, so the listener is not
                    // called.
                    ApplicationInfo app = context.getPackageManager().getApplicationInfo(pkgName, 0);
                    // publicSourceDir is the installed APK path that both digests are computed
                    // over.
                    File file = new File(app.publicSourceDir);

                    AppMatch appMatch = new AppMatch(pkgName);
                    appMatch.setMd5(Utility.calculateSHA("MD5", file));
                    appMatch.setSha256(Utility.calculateSHA("SHA-256", file));
                    HashMap<String, String> appResult = Server.packageCheck(
                            context,
                            new String[]{appMatch.getSha256()},
                            new String[]{appMatch.getMd5()},
                            new String[]{pkgName});

                    // The map's keys are not inspected: any entry is enough to flag the app, and
                    // only the first entry's value in HashMap order becomes the malware name.
                    if (appResult.size() > 0) { //now we have sth
                        Map.Entry<String, String> entry = appResult.entrySet().iterator().next();

                        //Update AppMatch
                        appMatch.addTag(AI.Tag.Malware);
                        appMatch.setType(AI.Type.MALWARE);
                        appMatch.setMalwareName(entry.getValue());
                    }
                    return new Match(appMatch);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void thenDoUiRelatedWork(Match match) {
                // A null Match means doWork threw, so nothing is reported.
                if (listener != null && match != null) {
                    listener.detectedMatch(match);
                }
            }
        });
    }

    /**
     * Checks one changed file. Before any thread work is queued, it skips files of zero bytes or
     * over 40,000,000 bytes and .apk paths outside /storage/. The file's SHA-256 is compared to
     * the local EICAR list first; otherwise its hashes, plus a package name when it looks like an
     * APK or ZIP, go to the server, and the listener hears only about positive matches.
     */
    public static void file(
            final Context context,
            final File file,
            final Listener.FileChanged listener)
    {
        // These tests run on the calling thread; for example, a 50,000,000-byte file fails the
        // second test and is never hashed.
        if (file.length() == 0 || file.length() > 40000000) return;
        String path = file.getAbsolutePath();
        // An .apk whose absolute path does not start with /storage/ returns here without a check;
        // only APKs on shared storage continue.
        if (path.endsWith(".apk") && !path.startsWith("/storage/")) return;

        Needle.onBackgroundThread().execute(new UiRelatedTask<Match>() {
            @Override
            public Match doWork() {
                FileReport fileReport = new FileReport(file);

                //Special EICAR filter
                if (Arrays.asList(getEicarHashes()).contains(fileReport.sha256())) {
                    FileMatch fileMatch = new FileMatch(file);
                    fileMatch.setType(AI.Type.MALWARE);
                    fileMatch.setMd5(fileReport.md5());
                    fileMatch.setSha256(fileReport.sha256());
                    fileMatch.createQFile(context);
                    fileMatch.setMalwareName("EICAR Testvirus (not-a-malware)");

                    return new Match(fileMatch);
                }
                //normal check...
                FileMatch fileMatch = new FileMatch(file);
                String[] md5s = new String[]{fileReport.md5()};
                String[] sha256s = new String[]{fileReport.sha256()};
                // The package slot stays an empty string unless the file looks like an APK or ZIP
                // and its parsed package name is non-empty, so the server call always receives
                // three one-element arrays.
                String[] packages = new String[]{""};

                //is a package?
                if (fileReport.path().toLowerCase().endsWith(".apk")
                        || fileReport.mimetype().equals("application/zip")
                        || fileReport.mimetype().equals("application/vnd.android.package-archive")) {

                    String pkg = fileReport.apk().packageName();
                    if (pkg.isEmpty() == false) {
                        packages[0] = pkg;
                    }
                }
                //run hash query
                HashMap<String, String> results = new HashMap<>(Server.packageCheck(
                        context, sha256s, md5s, packages));
                //handle result
                for (Map.Entry<String, String> entry : results.entrySet()) {
                    //Update FileMatch
                    fileMatch.setType(AI.Type.MALWARE);
                    // Reached for the first entry only, since the body returns; any entry flags
                    // the file, the first value in HashMap order names the malware, and an empty
                    // map falls through to null.
                    fileMatch.setMd5(fileReport.md5());
                    fileMatch.setSha256(fileReport.sha256());
                    fileMatch.createQFile(context);
                    fileMatch.setMalwareName(entry.getValue());

                    return new Match(fileMatch);
                }
                // No server hit: returning null keeps the listener silent for files that weren't
                // flagged.
                return null;
            }

            @Override
            public void thenDoUiRelatedWork(Match match) {
                if (listener != null && match != null) {
                    listener.detectedMatch(match);
                }
            }
        });
    }

    /**
     * Makes the running scan re-send its latest progress items through onProgressUpdate; does
     * nothing when isRunning is false.
     */
    public static void forceUpdate() {
        if (isRunning()) {
            backgroundTask.forceUpdate();
        }
    }

    /**
     * True from start until the task finishes or stop is called, since only those two paths null
     * the field.
     */
    public static boolean isRunning() {
        return backgroundTask != null;
    }

    /**
     * Starts the single whole scan unless one is already running, in which case it returns without
     * calling the listener. listener.onPreExecute runs on the caller's thread before the task is
     * queued. Progress, matches and percentages then arrive through onProgressUpdate, and
     * onPostExecute gets the cancelled flag at the end. whitelist holds both package names and
     * absolute file paths to skip.
     */
    public static void start(
            final Context context,
            final Type type,
            final ArrayList<String> whitelist,
            final Listener.ScanResult listener) {

        if (backgroundTask != null) return;
        listener.onPreExecute();
        backgroundTask = new UiRelatedCancelableProgressTask<Boolean, Object>() {

            // Largest number of keys per server request in the chunked branch of the online stage,
            // and also the threshold that decides whether chunking happens at all.
            private static final int chunkSize = 2000;

            // pos counts finished apps and storage files, and max is their total; together they
            // give the percentage. The two analyzed counters are passed to onPostItemScan, and
            // analyzedFiles also counts each hashed APK entry.
            private int pos = 0;
            private int max = 0;
            private int analyzedApps = 0;
            private int analyzedFiles = 0;

            //Progress
            private long oldPercentage = -1;
            // Latest items seen by onProgressUpdate, kept so forceUpdate can publish them again.
            private Progress.PreItemScan lastPreItemScan = null;
            private Progress.PostItemScan lastPostItemScan = null;

            // Splits the array into consecutive pieces of at most chunkSize elements, keeping
            // their order; an array no longer than chunkSize comes back as the only chunk without
            // copying. Example: 4500 keys with chunkSize 2000 give ceil(2.25) = 3 chunks of 2000,
            // 2000 and 500 elements.
            private String[][] chunkArray(String[] array, int chunkSize) {
                if (array.length <= chunkSize) {
                    return new String[][]{array};
                }
                int numChunks = (int)Math.ceil((double)array.length / chunkSize);
                String[][] result = new String[numChunks][];

                for (int i = 0; i < numChunks; i++) {
                    int startIndex = i * chunkSize;
                    // Holds this chunk's length, not an index: the full chunkSize, or whatever
                    // remains for the last chunk (4500 - 4000 = 500 in the example).
                    int endIndex = Math.min(array.length - startIndex, chunkSize);
                    String[] chunk = new String[endIndex];
                    System.arraycopy(array, startIndex, chunk, 0, endIndex);
                    result[i] = chunk;
                }
                return result;
            }

            @Override
            public void cancel() {
                super.cancel();
            }

            //fast UI update: re-publish the last progress items
            @Override
            public void forceUpdate() {
                // Either item is null until the first publish of its kind. A null matches neither
                // instanceof in onProgressUpdate, and a post item whose match was already delivered
                // is not passed on again, so then only the percentage is recomputed.
                publishProgress(lastPreItemScan);
                publishProgress(lastPostItemScan);
            }

            // Reports completion with the cancelled flag set, then goes through Scan.stop, which
            // clears the static task and cancels server requests.
            @Override
            public void onCancel() {
                listener.onPostExecute(true);
                release();
            }

            // Runs four stages on the background thread. It gathers packages and, for full,
            // storage files; checks packages by name and hashes their APKs and selected entries;
            // hashes the storage files; then queries the server with every collected key and maps
            // each answer back to its app or file. md5Packages and sha256Packages map a digest to
            // its OnlineHash, and packages maps a name parsed from a storage archive to it. Every
            // return yields isCanceled(), so the result is true only when cancelled.
            @Override
            public Boolean doWork() {
                // A linked set keeps discovery order and drops a path that is reached more than
                // once.
                LinkedHashSet<String> files = new LinkedHashSet<>();

                //Apps
                List<ApplicationInfo> packageList = type == Type.custom ? new ArrayList<ApplicationInfo>() :
                        Utility.getInstalledPackages(context, PackageManager.GET_META_DATA);

                //Files
                if(type == Scan.Type.full) {
                    // Storage roots are walked one by one, and findRecursive filters the paths so
                    // only candidate files land in the set.
                    for (Storage s: Storage.get(context)) {
                        if (isCanceled()) return isCanceled();
                        String path = s.getPath();
                        files.addAll(findRecursive(new File(path)));
                    }
                }

                //Progress
                max = files.size()  + packageList.size();
                // With no packages and no files, the task ends here, before any server call or
                // progress item.
                if (max == 0) return isCanceled();
                PackageManager packageManager = context.getPackageManager();

                //App one-time-check MAP
                HashMap<String, OnlineHash> md5Packages = new HashMap<>();
                HashMap<String, OnlineHash> sha256Packages = new HashMap<>();
                HashMap<String, OnlineHash> packages = new HashMap<>();
                // Non-whitelisted package names, sent together in the single name-only query
                // below.
                HashSet<String> allPackages = new HashSet<>();

                //Result
                for (ApplicationInfo packageInfo: packageList) {
                    if (isCanceled()) return isCanceled();
                    if (whitelist.contains(packageInfo.packageName)) continue;
                    allPackages.add(packageInfo.packageName);
                }
                // Merged answers of the online stage, keyed by whatever the server matched (a
                // digest or a package name) with the malware name as value, as the final loop
                // reads them.
                HashMap<String, String> result = new HashMap<>();

                //Apps
                if (type != Scan.Type.custom) {
                    String scanName = context.getString(R.string.scan_check_packages);
                    publishProgress(new Progress.PreItemScan(scanName));
                    // Name-only lookup with null hash arrays; packages found in this map are
                    // marked right away and are not added to the online digest maps.
                    HashMap<String, String> resultMap = Server.packageCheck(
                            context, null, null, allPackages.toArray(new String[0]));

                    for (ApplicationInfo packageInfo: packageList) {
                        if (isCanceled()) return isCanceled();
                        if (whitelist.contains(packageInfo.packageName)) continue;

                        String name = packageInfo.loadLabel(packageManager).toString();
                        publishProgress(new Progress.PreItemScan(name));

                        AppMatch appMatch = new AppMatch(packageInfo.packageName);
                        try {
                            //Hash the installed apk
                            File file = new File(packageInfo.publicSourceDir);
                            // Both digests are taken even for packages already flagged by name, so
                            // every AppMatch carries them.
                            appMatch.setMd5(Utility.calculateSHA("MD5", file));
                            appMatch.setSha256(Utility.calculateSHA("SHA-256", file));

                            if (resultMap.containsKey(packageInfo.packageName)) {
                                String malwareName = resultMap.get(packageInfo.packageName);

                                //Update AppMatch
                                if (malwareName != null) {
                                    appMatch.addTag(AI.Tag.Malware);
                                    appMatch.setType(AI.Type.MALWARE);
                                    appMatch.setMalwareName(malwareName);

                                }

                            } else {
                                //Add current OnlineHash object

                                OnlineHash onlineHash = new OnlineHash(
                                        packageInfo.packageName,
                                        false,
                                        appMatch.getSha256(),
                                        appMatch.getMd5());
                                // The APK's own digests go into the online maps with isFile false,
                                // so a later hit resolves to an AppMatch for this package.
                                md5Packages.put(appMatch.getMd5(), onlineHash);
                                sha256Packages.put(appMatch.getSha256(), onlineHash);

                                //Add package subFiles
                                ZipFile apkFile = null;
                                try {
                                    //Open Zip
                                    apkFile = new ZipFile(new File(packageInfo.publicSourceDir));

                                    //Get the list of the file header contained in the compressed file
                                    Enumeration<? extends ZipEntry> entries = apkFile.entries();

                                    while (entries.hasMoreElements()) {
                                        if (isCanceled()) return isCanceled();

                                        //Get file info
                                        InputStream is = null;
                                        try {
                                            ZipEntry zipentry = entries.nextElement();
                                            // Entries whose recorded size is zero are skipped;
                                            // ZipEntry.getSize returns -1 when the size is
                                            // unknown, and such entries still pass.
                                            if (zipentry.getSize() == 0) continue;
                                            // Only names ending in .dex, .so, .jar or .exe
                                            // (case-insensitive) or exactly resources.arsc are
                                            // hashed; for example classes.dex and
                                            // lib/arm64-v8a/libfoo.so pass, while
                                            // res/layout/main.xml does not.
                                            boolean shouldBeScanned = (zipentry.getName().toLowerCase().endsWith(".dex")
                                                    || zipentry.getName().toLowerCase().endsWith(".so")
                                                    || zipentry.getName().toLowerCase().endsWith(".jar")
                                                    || zipentry.getName().toLowerCase().endsWith(".exe")
                                                    || zipentry.getName().equals("resources.arsc"));
                                            if (!shouldBeScanned) continue;

                                            //Progress
                                            String prePath = packageInfo.loadLabel(packageManager).toString();
                                            prePath += "/" + zipentry.getName();
                                            publishProgress(new Progress.PreItemScan(prePath));

                                            //Interim md5
                                            is = apkFile.getInputStream(zipentry);

                                            // Both digests are requested in one call over the
                                            // entry stream; a digest missing from the map becomes
                                            // an empty string below.
                                            HashMap<String, String> hashMap = Utility.calculateSHA(
                                                    new String[]{"MD5", "SHA-256"}, is, false);
                                            //Save in one-time-check list
                                            String md5 = hashMap.get("MD5");
                                            if (md5 == null) md5 = "";
                                            String sha256 = hashMap.get("SHA-256");
                                            if (sha256 == null) sha256 = "";

                                            //Add specific
                                            OnlineHash subMatch = new OnlineHash(
                                                    packageInfo.packageName,
                                                    false,
                                                    appMatch.getSha256(),
                                                    appMatch.getMd5());
                                            // The entry object keeps the APK's own digests as
                                            // originals and adds the entry's path and digests, so
                                            // a hit on the entry reports the app with this entry
                                            // as a nested file.
                                            subMatch.setSubMd5(md5);
                                            subMatch.setSubSha256(sha256);
                                            subMatch.setSubPath(zipentry.getName());
                                            // Registered under the entry's digests only when both
                                            // exist, so an entry whose hashing yielded no digest
                                            // can't be matched online.
                                            if (!subMatch.getSubMd5().isEmpty()
                                                    && !subMatch.getSubSha256().isEmpty()) {
                                                md5Packages.put(md5, subMatch);
                                                sha256Packages.put(sha256, subMatch);
                                            }

                                            //Increment
                                            analyzedFiles += 1;

                                        } catch (Throwable ie) {
                                            // A failure on one entry is logged, and the loop moves
                                            // on to the next entry.
                                            ie.printStackTrace();
                                        } finally {
                                            // Each entry stream is closed whether hashing
                                            // succeeded or not, while the ZipFile stays open until
                                            // the loop ends.
                                            if (is != null) {
                                                try {
                                                    is.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();

                                } finally {
                                    // The archive is closed on every exit from the try, including
                                    // the cancel return inside the loop.
                                    if (apkFile != null) {
                                        try {
                                            apkFile.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            if (isCanceled()) return isCanceled();
                        } catch (Throwable ignore) { }

                        //Counter
                        pos += 1;
                        // Reached even when hashing threw, since the catch above swallows it, so
                        // every non-whitelisted app moves pos forward exactly once.
                        analyzedApps += 1;

                        //Progress
                        try {
                            // Every app is published with the check flag true, flagged or not; an
                            // OutOfMemoryError while building the Match only drops this progress
                            // item.
                            Match match = new Match(appMatch);
                            publishProgress(new Progress.PostItemScan(match, true));
                        } catch (OutOfMemoryError ignore) { }
                    }
                }

                //Files
                if ((type == Scan.Type.full) || type == Scan.Type.custom) {
                    for (String path: files) {
                        if (isCanceled()) return isCanceled();
                        //Progress
                        publishProgress(new Progress.PreItemScan(path));

                        //Single file scan
                        File file = new File(path);
                        // The FileMatch is built before hashing, so a failed FileReport still
                        // yields a progress item for this path.
                        FileMatch match = new FileMatch(file);
                        try {
                            FileReport fileReport = new FileReport(file);

                            //Special EICAR filter
                            if (Arrays.asList(getEicarHashes()).contains(fileReport.sha256())) {
                                //Update FileMatch
                                match.setType(AI.Type.MALWARE);
                                match.setMd5(fileReport.md5());
                                match.setSha256(fileReport.sha256());
                                match.createQFile(context);
                                match.setMalwareName("EICAR Testvirus (not-a-malware)");

                            } else {
                                //1. Check if the path is a duplicated local app
                                if (path.toLowerCase().endsWith(".apk") && sha256Packages.containsKey(fileReport.sha256())) {
                                    // No need to check for this file
                                    // This is already done

                                } else if (match.getType().risk() == AI.Type.NONE.risk()) {
                                    //2. If not an app we check the file

                                    //File
                                    String sha256 = fileReport.sha256();
                                    String md5 = fileReport.md5();
                                    // Storage files go in with isFile true and the path as id, so
                                    // an online hit becomes a FileMatch for this path. An .apk
                                    // whose SHA-256 is already in sha256Packages was skipped above
                                    // because that content is already queued.
                                    OnlineHash onlineHash = new OnlineHash(path, true, sha256, md5);

                                    //Add current OnlineHash object
                                    md5Packages.put(fileReport.md5(), onlineHash);
                                    sha256Packages.put(fileReport.sha256(), onlineHash);

                                    //If this is a ZIP we check also the packageName
                                    if (path.toLowerCase().endsWith(".apk") || fileReport.mimetype().equals("application/zip")
                                            || fileReport.mimetype().equals("application/vnd.android.package-archive")) {
                                        // The parsed package name maps to the same OnlineHash, so
                                        // a name hit also reports this file; a later file with the
                                        // same package name replaces the earlier one.
                                        String pkg = fileReport.apk().packageName();
                                        if (pkg.isEmpty() == false) {
                                            packages.put(pkg, onlineHash);
                                        }
                                    }
                                }
                            }
                            // Reached only when nothing above threw.
                            fileReport.release();

                        } catch (Throwable e) {
                            e.printStackTrace();

                        }
                        //Counter
                        pos += 1;
                        // Counted for every path, including those whose report failed or that were
                        // skipped as already-queued APKs.
                        analyzedFiles += 1;

                        //Progress
                        try {
                            Match pMatch = new Match(match);
                            // The check flag is true only when the match's risk is above NONE's.
                            boolean state = match.getType().risk() > AI.Type.NONE.risk();
                            publishProgress(new Progress.PostItemScan(pMatch, state));
                        } catch (OutOfMemoryError ignore) { }
                    }
                }

                //Online scan
                if (isCanceled()) return isCanceled();
                String statusText = context.getString(R.string.scan_online_check);
                publishProgress(new Progress.PreItemScan(statusText));

                // One request carries all three key arrays when there are at most 2000 SHA-256
                // keys. Above that, each kind is sent in its own series of chunked requests, with
                // a cancel check before each one. Example: 4500 digest keys give three SHA-256
                // requests, followed by the MD5 chunks and then the package-name chunks.
                if (sha256Packages.size() <= chunkSize) {
                    //Query all hashes at once
                    String[] querySha256 = sha256Packages.keySet().toArray(new String[0]);
                    String[] queryMd5 = md5Packages.keySet().toArray(new String[0]);
                    String[] queryPackages = packages.keySet().toArray(new String[0]);

                    result.putAll(Server.packageCheck(context, querySha256, queryMd5, queryPackages));

                } else {
                    //Query the hashes in chunks
                    String[] querySha256 = sha256Packages.keySet().toArray(new String[0]);
                    String[] queryMd5 = md5Packages.keySet().toArray(new String[0]);
                    String[] queryPackages = packages.keySet().toArray(new String[0]);

                    String[][] querySha256Chunks = chunkArray(querySha256, chunkSize);
                    String[][] queryMd5Chunks = chunkArray(queryMd5, chunkSize);
                    String[][] queryPackageChunks = chunkArray(queryPackages, chunkSize);

                    for (String[] querySubSha256: querySha256Chunks) {
                        if (isCanceled()) return isCanceled();
                        result.putAll(Server.packageCheck(context, querySubSha256, null, null));
                    }

                    for (String[] queryMd5Sub: queryMd5Chunks) {
                        if (isCanceled()) return isCanceled();
                        result.putAll(Server.packageCheck(context, null, queryMd5Sub, null));
                    }

                    for (String[] queryPackageSub: queryPackageChunks) {
                        if (isCanceled()) return isCanceled();
                        result.putAll(Server.packageCheck(context, null, null, queryPackageSub));
                    }
                }

                if (isCanceled()) return isCanceled();
                //Iterate online hash-arrays
                for (Map.Entry<String, String> entry : result.entrySet()) {
                    String signatureID = entry.getKey();
                    String malwareName = entry.getValue();

                    //skip results that match none of the queried sha256s, md5s or package names
                    boolean isExistentHash = sha256Packages.containsKey(signatureID)
                            || md5Packages.containsKey(signatureID)
                            || packages.containsKey(signatureID);
                    // Answers whose key matches none of the three maps are ignored.
                    if (!isExistentHash) continue;

                    //Find original path
                    OnlineHash matchingPath = null;
                    // Lookup order is SHA-256, then MD5, then package name, so a key present in
                    // several maps resolves to the first of these.
                    if (sha256Packages.containsKey(signatureID)) {
                        matchingPath = sha256Packages.get(signatureID);

                    } else if (md5Packages.containsKey(signatureID)) {
                        matchingPath = md5Packages.get(signatureID);

                    } else if (packages.containsKey(signatureID)){
                        matchingPath = packages.get(signatureID);
                    }
                    //found path? otherwise we can't report this file
                    if (matchingPath == null) continue;

                    // isFile is true only for objects made in the storage-file loop; objects for
                    // installed apps and APK entries were created with false.
                    if (matchingPath.isFile()) {
                        //Looks like we match a single file

                        //Progress
                        String path = matchingPath.getId();
                        File file = new File(path);
                        String txtFormat = context.getString(R.string.scan_found_online);
                        String statusInfo = String.format(txtFormat, file.getName());
                        publishProgress(new Progress.PreItemScan(statusInfo));

                        //file match
                        FileMatch fileMatch = new FileMatch(file);
                        fileMatch.setType(AI.Type.MALWARE);
                        fileMatch.setMalwareName(malwareName);
                        // The reported digests are the file's own, stored as originals when its
                        // OnlineHash was built.
                        fileMatch.setMd5(matchingPath.getOriginalMd5());
                        fileMatch.setSha256(matchingPath.getOriginalSha256());
                        fileMatch.createQFile(context);

                        //Progress
                        Match match = new Match(fileMatch);
                        publishProgress(new Progress.PostItemScan(match, true));

                    } else {
                        //Looks like we match an app file (apk, native or dex)

                        //Progress
                        String txtFormat = context.getString(R.string.scan_found_online);
                        // For app objects the id is the package name, which Utility.getAppName
                        // turns into the displayed name.
                        String statusInfo = String.format(txtFormat, Utility.getAppName(context, matchingPath.getId()));
                        publishProgress(new Progress.PreItemScan(statusInfo));

                        //Update app match
                        AppMatch appMatch = new AppMatch(matchingPath.getId());
                        appMatch.addTag(AI.Tag.Malware);
                        appMatch.setType(AI.Type.MALWARE);
                        appMatch.setMalwareName(malwareName);
                        appMatch.setMd5(matchingPath.getOriginalMd5());
                        appMatch.setSha256(matchingPath.getOriginalSha256());

                        // When the object reports a sub detection, the match gets a nested file
                        // built from the entry path and digests stored in the entry loop, while
                        // the match itself keeps the whole APK's digests.
                        if (matchingPath.isSubDetection()) {
                            String path = matchingPath.getSubPath();
                            String sha256 = matchingPath.getSubSha256();
                            String md5 = matchingPath.getSubMd5();
                            appMatch.addNestedFile(new AppMatch.NestedFile(path, sha256, md5));
                        }

                        //Progress
                        Match match = new Match(appMatch);
                        publishProgress(new Progress.PostItemScan(match, true));
                    }
                }
                return isCanceled();
            }

            // Collects the absolute paths of scannable files beneath root depth-first, returning
            // what it has so far once cancellation is seen. A file is dropped when its exact path
            // is whitelisted, or its path contains Android/obb/, Android/data/ or /vim/. It is
            // also dropped when its name ends in a listed extension (case-insensitive), or its
            // size is 5 bytes or less, or 300,000,000 bytes or more. Example: a 4-byte file and
            // photo.JPG are skipped, while a 10 KB notes.txt is kept.
            private LinkedHashSet<String> findRecursive(File root) {
                LinkedHashSet<String> result = new LinkedHashSet<>();
                if (isCanceled()) return result;

                if (root.isDirectory()) {
                    //recursively check for files
                    for (File file: FileHelper.getContent(root)) {
                        if (isCanceled()) return result;
                        result.addAll(findRecursive(file));
                    }

                } else {
                    //root is file
                    long fileSize = root.length();
                    if (whitelist.contains(root.getAbsolutePath())
                            || root.getAbsolutePath().contains("Android/obb/")
                            || root.getAbsolutePath().contains("Android/data/")
                            || root.getAbsolutePath().contains("/vim/")
                            || root.getAbsolutePath().toLowerCase().endsWith(".jpg")
                            || root.getAbsolutePath().toLowerCase().endsWith(".jpeg")
                            || root.getAbsolutePath().toLowerCase().endsWith(".png")
                            || root.getAbsolutePath().toLowerCase().endsWith(".xml")
                            || root.getAbsolutePath().toLowerCase().endsWith(".hyb")
                            || root.getAbsolutePath().toLowerCase().endsWith(".nomedia")
                            || root.getAbsolutePath().toLowerCase().endsWith(".woff")
                            || root.getAbsolutePath().toLowerCase().endsWith(".woff2")
                            || root.getAbsolutePath().toLowerCase().endsWith(".so")
                            || root.getAbsolutePath().toLowerCase().endsWith(".svg")
                            || root.getAbsolutePath().toLowerCase().endsWith(".epub")
                            || root.getAbsolutePath().toLowerCase().endsWith(".ttf")
                            || root.getAbsolutePath().toLowerCase().endsWith(".v3.exo")
                            || root.getAbsolutePath().toLowerCase().endsWith(".opus")
                            || root.getAbsolutePath().toLowerCase().endsWith(".m4a")
                            || root.getAbsolutePath().toLowerCase().endsWith(".vim")
                            || 5 >= fileSize
                            || fileSize >= 300000000) {
                        //NOTHING TO DO WITH THIS FILE
                        return result;
                    } else {
                        result.add(root.getAbsolutePath());
                    }
                }
                return result;
            }

            // Goes through Scan.stop so the static field and server requests are cleared the same
            // way as an outside stop.
            private void release() {
                //Release instance
                Scan.stop(context);
            }

            // Runs on the UI side for every published item, including the nulls forceUpdate may
            // send. A PostItemScan is passed on only while it still holds a Match, and that match
            // is cleared after delivery, so lastPostItemScan no longer references it.
            @Override
            public void onProgressUpdate(Object object) {
                //Progress - object is PreItemScan or PostItemScan
                if (object instanceof Progress.PreItemScan) {
                    lastPreItemScan = (Progress.PreItemScan)object;
                    listener.onPreItemScan(lastPreItemScan.getPath());

                } else if (object instanceof Progress.PostItemScan && ((Progress.PostItemScan) object).getMatch() != null) {
                    lastPostItemScan = (Progress.PostItemScan)object;
                    listener.onPostItemScan(lastPostItemScan.getMatch(),
                            lastPostItemScan.isCheckMatch(), analyzedApps, analyzedFiles);
                    lastPostItemScan.setMatch(null);
                }

                //Percentage
                long newPercentage = Math.round((double) pos / max * 100.0);
                //Only callback 'Update Percent' on a change below 100%
                if (oldPercentage != newPercentage && newPercentage < 100) {
                    // Example: pos 3 of max 8 gives round(37.5) = 38. The listener hears a value
                    // only when it differs from the last one sent and is below 100, so 100 is
                    // never sent and completion comes only through onPostExecute.
                    oldPercentage = newPercentage;
                    listener.onUpdatePercent(String.valueOf(newPercentage));
                }
            }

            // Receives doWork's isCanceled value; clearing the field here lets start run again.
            @Override
            public void thenDoUiRelatedWork(Boolean result) {
                listener.onPostExecute(result);
                backgroundTask = null;
            }
        };
        // The task is stored before it is queued, so isRunning is already true when start returns.
        Needle.onBackgroundThread().execute(backgroundTask);
    }

    /**
     * Cancels and drops the running scan and returns true only if one existed; Server.cancelAll
     * runs in every case, even when no scan was running.
     */
    public static boolean stop(Context context) {
        boolean status = false;

        //Release old instance
        if (backgroundTask != null) {
            backgroundTask.cancel();
            backgroundTask = null;
            status = true; //was running
        }

        //Cancel all online communications
        Server.cancelAll(context);
        return status;
    }
}
