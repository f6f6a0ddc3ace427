/*
 * Helpers for the app: lowercase hex encoding, which both calculateSHA overloads use to format
 * digests; in-place overwriting of a file; and package queries such as app labels, installers, the
 * installed list and a system-app test. It also covers permission checks, device and version text,
 * reversible character shifts and small view animations. PackageHelper keeps one cached reference
 * date shared by every isSystemApp call, and that date comes from DateHelper.clean. Most failures
 * are caught and turned into a fallback value instead of an exception.
 */
package com.lanrorex.antispy.utility;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.lanrorex.antispy.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import com.lanrorex.antispy.CompatHelper;

/**
 * Groups unrelated static helpers; the nested classes split out animation, date, package and
 * string work.
 */
public class Utility {

    /**
     * Digits for byte2HexFormatted, indexed by a 4-bit value from 0 to 15, so output is always
     * lowercase.
     */
    private final static char[] HEX_ARRAY = "0123456789abcdef".toCharArray();
    /**
     * Alphabet for getRandomString, which uppercases it first, so letters in results are always
     * capitals.
     */
    private static final String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnm";

    /**
     * Each byte becomes two characters, high nibble first, so the result is twice the array's
     * length; for example byte -1 gives v = 255 and "ff", and byte 10 gives "0a".
     */
    public static String byte2HexFormatted(byte[] arr) {
        char[] hexChars = new char[arr.length * 2];
        for (int j = 0; j < arr.length; j++) {
            int v = arr[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Any Throwable from the request, not only exceptions, is swallowed and shown as a short error
     * toast.
     */
    public static void askPermission(Activity activity, String[] permissions, int requestCode) {
        try {
            CompatHelper.requestPermissions(activity, permissions, requestCode);
        } catch (Throwable th) {
            Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Overwrites the content of a file in place.
     *
     * @param file the file to shred.
     * @param smart fill the file with random bytes instead of 0xFF.
     * @return true if everything worked, false otherwise.
     */
    @SuppressWarnings("SameParameterValue")
    public static boolean override(File file, boolean smart) {
        // Mode "rws" makes each write reach storage with content and metadata before write
        // returns.
        try (final RandomAccessFile raf = new RandomAccessFile(file, "rws")) {
            final int BLOCK_SIZE = 8 * 1024;
            // Passes count 8 KiB blocks, rounded up, with at least one; a 20000-byte file gives
            // ceil(2.44) = 3 passes at offsets 0, 8192 and 16384, and an empty file gives one pass
            // that writes zero bytes.
            final int passes = Math.max((int) Math.ceil((double) file.length() / BLOCK_SIZE), 1);
            // For a file of one block or less this buffer already has the exact length and its
            // 0xFF fill is used unchanged.
            byte[] dataToWrite = new byte[(int) Math.min(file.length(), BLOCK_SIZE)];
            Arrays.fill(dataToWrite, (byte) 0xFF);

            SecureRandom sr = new SecureRandom();
            for (int numPass = 0; numPass < passes; numPass++) {
                long offset = (long) numPass * BLOCK_SIZE;
                // Only multi-block or random writes need a new buffer; a single-pass 0xFF write
                // reuses the one made above.
                if (passes > 1 || smart) {
                    boolean isLastPass = (numPass == passes - 1);
                    if (smart) {
                        // The last pass covers only the remainder, 20000 - 16384 = 3616 bytes in
                        // the example, so the file never grows.
                        dataToWrite = new byte[isLastPass ? (int) (file.length() - offset) : BLOCK_SIZE];
                        sr.nextBytes(dataToWrite);
                    } else {
                        if (isLastPass) {
                            dataToWrite = new byte[(int) (file.length() - offset)];
                            Arrays.fill(dataToWrite, (byte) 0xFF);
                        }
                    }
                }
                // Seeking to each block start keeps writes aligned to the pass index, not the
                // previous write's end.
                raf.seek(offset);
                raf.write(dataToWrite);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the hex digest of the whole file, or an empty string when the algorithm is unknown,
     * the file cannot be opened or a read fails.
     */
    public static String calculateSHA(String type, File file) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(type);
        } catch (NoSuchAlgorithmException e1) {
            return "";
        }

        InputStream fis;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return "";
        }

        int n = 0;
        byte[] buffer = new byte[8192];
        try {
            // Reads 8 KiB at a time until read returns -1; the n > 0 check keeps the final -1 and
            // any zero-length read out of the digest.
            while (n != -1) {
                n = fis.read(buffer);
                if (n > 0) {
                    digest.update(buffer, 0, n);
                }
            }
            byte[] hash = digest.digest();
            return byte2HexFormatted(hash);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Hashes one stream with several algorithms in a single pass; names that are not available are
     * dropped, so the map may hold fewer entries than types, and duplicate names end up as one
     * key.
     */
    public static HashMap<String, String> calculateSHA(String[] types, InputStream fis, boolean close) {
        final ArrayList<MessageDigest> digests = new ArrayList<>();
        for (String type : types) {
            try {
                digests.add(MessageDigest.getInstance(type));
            } catch (NoSuchAlgorithmException ignored) {
            }
        }
        // With no usable algorithm nothing is read from the stream.
        if (digests.isEmpty()) {
            return new HashMap<>();
        }
        int n = 0;
        byte[] buffer = new byte[8192];
        try {
            while (n != -1) {
                n = fis.read(buffer);
                if (n > 0) {
                    for (MessageDigest messageDigest : digests) {
                        messageDigest.update(buffer, 0, n);
                    }
                }
            }
            final HashMap<String, String> signatureMap = new HashMap<>();
            for (MessageDigest messageDigest : digests) {
                // Keys are the algorithm names as MessageDigest reports them, values are lowercase
                // hex.
                signatureMap.put(messageDigest.getAlgorithm(), byte2HexFormatted(messageDigest.digest()));
            }
            return signatureMap;
        } catch (IOException e) {
            return new HashMap<>();
        } finally {
            if (close) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Any failure while setting the colour, from lookup or from the window, is ignored and the bar
     * keeps its colour.
     */
    public static void colorNavigationBar(Activity activity, int resource) {
        try {
            activity.getWindow().setNavigationBarColor(CompatHelper.getColor(activity, resource));
        } catch (Exception ignored) {
        }
    }

    /**
     * Pattern is weekday, day, month, four-digit year and time; the device's 24-hour setting picks
     * HH or hh, and the locale flag chooses Language.getLocale over English.
     */
    public static String dateToString(Context context, long time, boolean locale) {
        String format = "EEE, d MMM yyyy " + (DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, locale ? Language.getLocale(context) : Locale.ENGLISH);
        return simpleDateFormat.format(new Date(time));
    }

    /**
     * Converts density-independent pixels to pixels, rounding by adding 0.5 before truncation; 10
     * dp at density 2.625 gives 26.25 + 0.5 = 26.75, so 26.
     */
    public static int dpToInt(Context context, double dp) {
        float densityFactor = context.getResources().getDisplayMetrics().density;
        return (int) (dp * densityFactor + 0.5f);
    }

    /**
     * Adds one to each character code, so "abc" becomes "bcd"; char arithmetic wraps at 0xFFFF, so
     * decrease always undoes it.
     */
    public static String increase(String s) {
        StringBuilder newString = new StringBuilder();
        for (char c : s.toCharArray()) {
            c += 1;
            newString.append(c);
        }
        return newString.toString();
    }

    /**
     * Falls back to returning the package name itself when no such package is installed.
     */
    public static String getAppName(Context context, String pkg) {
        try {
            final ApplicationInfo app = context.getPackageManager().getApplicationInfo(pkg, 0);
            return context.getPackageManager().getApplicationLabel(app).toString();
        } catch (PackageManager.NameNotFoundException ignored) {
            return pkg;
        }
    }

    /**
     * The prefix test is case-sensitive; when the model already starts with the manufacturer, only
     * the model is shown so the maker is not repeated.
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uses the package manager first; only if that throws does it fall back to a shell listing.
     */
    @SuppressWarnings("deprecation")
    public static List<ApplicationInfo> getInstalledPackages(Context context, int flags) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getInstalledApplications(flags);
        } catch (Exception e) {
            final ArrayList<ApplicationInfo> packages = new ArrayList<>();
            BufferedReader bufferedReader = null;
            try {
                // Each output line is expected as a prefix and a colon before the package name; a
                // line with no colon gives indexOf -1, so the whole line is used.
                Process process = Runtime.getRuntime().exec("pm list packages");
                bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String str;
                while ((str = bufferedReader.readLine()) != null) {
                    // A name the package manager cannot resolve throws and ends the loop, and the
                    // packages gathered so far are returned.
                    packages.add(packageManager.getApplicationInfo(str.substring(str.indexOf(':') + 1), flags));
                }
                // Waiting only after all output is read keeps the process from blocking on a full
                // output pipe.
                process.waitFor();
                return packages;
            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            return packages;
        }
    }

    public static String getInstaller(Context context) {
        return getInstaller(context, context.getPackageName());
    }

    /**
     * Returns the literal text "null", never a null reference, when no installer is recorded or
     * the lookup throws.
     */
    public static String getInstaller(Context context, String packageName) {
        try {
            String installerPackageName = context.getPackageManager().getInstallerPackageName(packageName);
            if (installerPackageName != null) {
                return installerPackageName;
            }
            return "null";
        } catch (Exception e) {
            return "null";
        }
    }

    /**
     * Draws each character from the 36 digits and capital letters; a length of 0 gives an empty
     * string, and a negative length makes the StringBuilder constructor throw.
     */
    public static String getRandomString(int length) {
        String upper = ALLOWED_CHARACTERS.toUpperCase();
        Random random=new Random();

        StringBuilder builder = new StringBuilder(length);
        for(int i=0 ; i < length; i++) {
            builder.append(upper.charAt(random.nextInt(upper.length())));
        }
        return builder.toString();
    }

    /**
     * Builds semicolon-terminated lines for device, Android release and the given flavor; the app
     * version line is left out if the app's own package info cannot be read.
     */
    public static String getSystemInfo(Context context, String flavor) {
        String message = "Device: " + getDeviceName() + ";"
                + "\nAndroid version: " + Build.VERSION.RELEASE + ";"
                + "\nProduct: " + flavor + ";";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            message += "\nApp version: " + info.versionName + " (" + info.versionCode + ");";
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return message;
    }

    /**
     * True when any of six fixed package names is installed; the checks stop at the first match.
     */
    public static boolean hasLuckypatcher(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        return isPackageInstalled("com.dimonvideo.luckypatcher", packageManager)
                || isPackageInstalled("com.chelpus.lackypatch", packageManager)
                || isPackageInstalled("com.android.vending.billing.InAppBillingService.LACK", packageManager)
                || isPackageInstalled("com.android.vending.billing.InAppBillingService.COIN", packageManager)
                || isPackageInstalled("com.luckypatchers.luckypatcherinstaller", packageManager)
                || isPackageInstalled("ru.aaaaaaad.installer", packageManager);
    }

    /**
     * Determine whether the given permission is granted to the application.
     * Below Android 13, POST_NOTIFICATIONS is answered by whether notifications are enabled.
     */
    public static boolean hasPermission(Context context, String permission) {
        // Starts as granted, but every non-null path below assigns result before it is read.
        int result = PackageManager.PERMISSION_GRANTED;
        if (permission != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    && TextUtils.equals(Manifest.permission.POST_NOTIFICATIONS, permission)) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                boolean enabled;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    enabled = notificationManager.areNotificationsEnabled();
                } else {
                    // query the app op through reflection on older versions
                    AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                    ApplicationInfo appInfo = context.getApplicationInfo();
                    String packageName = context.getApplicationContext().getPackageName();
                    int uid = appInfo.uid;
                    try {
                        Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
                        Method checkOpNoThrow = appOpsClass.getMethod("checkOpNoThrow", int.class, int.class, String.class);
                        // The field is static, so the argument passed to get is ignored.
                        int opPostNotification = (Integer) appOpsClass.getDeclaredField("OP_POST_NOTIFICATION").get(Integer.class);
                        enabled = ((Integer) checkOpNoThrow.invoke(appOps, opPostNotification, uid, packageName)) == AppOpsManager.MODE_ALLOWED;
                    } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException
                             | InvocationTargetException | IllegalAccessException | RuntimeException e) {
                        // Any reflective failure counts as enabled, so an answer that cannot be
                        // read never reports a denial.
                        enabled = true;
                    }
                }
                result = enabled ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            } else {
                // From Android 13 on, and for every other permission, the answer comes from the
                // platform check for this process's pid and uid.
                result = context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
            }
        } else {
            // A null permission is rejected with an explicit exception instead of being passed to
            // the platform.
            throw new NullPointerException("permission must be non-null");
        }
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Capitalize the first character of the given string.
     */
    public static String capitalize(String s) {
        // Null and empty input both give an empty string rather than null.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * getInstaller never returns null, so equals here cannot throw; the result is true only for
     * one fixed installer package name.
     */
    public static boolean isGoogleInstaller(Context context) {
        return getInstaller(context).equals("com.android.vending");
    }

    /**
     * Matches the fully qualified class name against each running service; any failure, including
     * a missing system service, yields false.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Existence is tested by whether getPackageInfo throws NameNotFoundException.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reverses by UTF-16 units through StringBuilder, which keeps surrogate pairs in order.
     */
    public static String reverse(String string) {
        return new StringBuilder(string).reverse().toString();
    }

    /**
     * Inverse of increase: subtracts one from each character code, with char arithmetic wrapping
     * below zero.
     */
    public static String decrease(String s) {
        StringBuilder newString = new StringBuilder();
        for (char c : s.toCharArray()) {
            c -= 1;
            newString.append(c);
        }
        return newString.toString();
    }

    /**
     * The context must be an Activity or the casts throw; the new intent targets the same class,
     * and the fade transition is set after startActivity so it applies to this switch.
     */
    public static void restartActivity(Context context) {
        Intent intent = new Intent(context, context.getClass());
        ((Activity) context).finish();
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    public static class AnimHelper {

        /**
         * Animates a layout weight from start to end and calls finishListener with a null view
         * once the end value is reached.
         */
        public static void changeWeight(final View view, float start, final float end, int duration, final View.OnClickListener finishListener) {
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(start, end);
            valueAnimator.setDuration(duration);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float weight = (float) valueAnimator.getAnimatedValue();
                    // New params each frame set width to MATCH_PARENT, height 0 and the weight, so
                    // the view must sit in a vertical LinearLayout for the weight to size it.
                    view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, weight));
                    // Exact float equality works because the final frame's animated value is end
                    // itself.
                    if (weight == end && finishListener != null) {
                        finishListener.onClick(null);
                    }
                }
            });
            valueAnimator.start();
        }

        /**
         * Fades to transparent, then sets INVISIBLE when remainSpace keeps the layout slot, or
         * GONE when it does not; the returned animator lets callers add delays or start actions.
         */
        public static ViewPropertyAnimator hide(final View v, int duration, final boolean remainSpace) {
            return v.animate().alpha(0).setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            v.setVisibility(remainSpace ? View.INVISIBLE : View.GONE);
                        }
                    });
        }

        /**
         * No duration is set, so the default applies unless the caller chains one.
         */
        public static ViewPropertyAnimator scaleView(View view, float scale) {
            return view.animate().scaleX(scale).scaleY(scale);
        }

        public static ViewPropertyAnimator show(View v, int duration) {
            return show(v, duration, 1f);
        }

        /**
         * Setting VISIBLE before animating makes the fade visible; the end listener pins alpha to
         * the target value, and this listener replaces any set earlier by hide on the same view's
         * animator.
         */
        public static ViewPropertyAnimator show(final View v, int duration, final float alpha) {
            v.setAlpha(v.getAlpha());
            v.setVisibility(View.VISIBLE);
            return v.animate().alpha(alpha).setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            v.setAlpha(alpha);
                        }
                    });
        }

        /**
         * ArgbEvaluator blends each colour channel from the current text colour to the target over
         * 300 ms.
         */
        public static void textColor(final TextView v, int color) {
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),
                    v.getCurrentTextColor(), color);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    v.setTextColor((Integer) animator.getAnimatedValue());
                }
            });
            colorAnimation.setDuration(300);
            colorAnimation.start();
        }

        /**
         * Cross-fades from the current background to toDrawable over 300 ms; the view keeps the
         * TransitionDrawable as its background afterwards.
         */
        public static void transitionDrawable(View view, Drawable toDrawable) {
            final Drawable[] arrayDrawable = new Drawable[2];
            arrayDrawable[0] = view.getBackground();
            arrayDrawable[1] = toDrawable;
            final TransitionDrawable transitionDrawable = new TransitionDrawable(arrayDrawable);
            transitionDrawable.setCrossFadeEnabled(true);
            view.setBackground(transitionDrawable);
            transitionDrawable.startTransition(300);
        }

        public static ViewPropertyAnimator translateY(View view, float y) {
            return view.animate().translationY(y);
        }

    }

    public static class DateHelper extends DateUtils {

        /**
         * Formatting to yyyyMMdd and parsing back drops the time of day in the default zone, so an
         * afternoon time maps to midnight at the start of the following day.
         */
        public static Date clean(long date) {
            // move to the next day and clean hours, minutes, seconds and milliseconds
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(date));
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            try {
                // A parse failure returns the input unchanged, with no day added and no time
                // removed.
                return sdf.parse(sdf.format(calendar.getTime()));
            } catch (ParseException ignored) {
                return new Date(date);
            }
        }

    }

    public static class PackageHelper {

        /**
         * Reference date, computed once and shared by all later isSystemApp calls; it is never
         * reset while the process lives.
         */
        private static Date beforeInstallTime;

        /**
         * A null ApplicationInfo counts as a system app; otherwise the system flags decide first,
         * and after that the install date is compared with the reference date.
         */
        public static boolean isSystemApp(PackageManager packageManager, ApplicationInfo applicationInfo) {
            if (applicationInfo != null) {
                if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                        || (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                    return true;
                }
                // other system apps
                try {
                    // Fills the cache lazily, so the first call pays for the reference lookup.
                    if (beforeInstallTime == null) {
                        beforeInstallTime = getASystemPackage(packageManager);
                    }
                    Date appInstallTime = DateHelper.clean(packageManager.getPackageInfo(applicationInfo.packageName, 0).firstInstallTime);
                    // Both sides are cleaned to the midnight after install, so any app first
                    // installed on or before the reference package's install day counts as a
                    // system app.
                    return appInstallTime.compareTo(beforeInstallTime) <= 0;
                } catch (Exception ignored) {
                }
                return false;
            }
            // Reached only when applicationInfo is null.
            return true;
        }

        /**
         * Tries six built-in package names in order and takes the cleaned first-install date of
         * the first one found.
         */
        private static Date getASystemPackage(PackageManager packageManager) {
            try {
                return DateHelper.clean(packageManager.getPackageInfo("com.android.settings", 0).firstInstallTime);
            } catch (PackageManager.NameNotFoundException e) {
                try {
                    return DateHelper.clean(packageManager.getPackageInfo("com.android.systemui", 0).firstInstallTime);
                } catch (PackageManager.NameNotFoundException e1) {
                    try {
                        return DateHelper.clean(packageManager.getPackageInfo("com.android.bluetooth", 0).firstInstallTime);
                    } catch (PackageManager.NameNotFoundException e2) {
                        try {
                            return DateHelper.clean(packageManager.getPackageInfo("com.android.mtp", 0).firstInstallTime);
                        } catch (PackageManager.NameNotFoundException e3) {
                            try {
                                return DateHelper.clean(packageManager.getPackageInfo("com.android.shell", 0).firstInstallTime);
                            } catch (PackageManager.NameNotFoundException e4) {
                                try {
                                    return DateHelper.clean(packageManager.getPackageInfo("com.android.phone", 0).firstInstallTime);
                                } catch (PackageManager.NameNotFoundException e5) {
                                    // When none is found the current time is returned as is,
                                    // without clean.
                                    return new Date();
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    public static class StringHelper {

        /**
         * Counts non-overlapping matches: for "aaaa" and "aa", matches are found at 0 and 2, then
         * the search from 4 fails, giving 2; null or empty input gives 0.
         */
        public static int countMatches(CharSequence cs, CharSequence sub) {
            if (isEmpty(cs) || isEmpty(sub)) {
                return 0;
            } else {
                int count = 0;
                int idx = 0;

                while ((idx = indexOf(cs, sub, idx)) != -1) {
                    ++count;
                    // Skipping by the match length is what keeps overlapping matches out of the
                    // count.
                    idx += sub.length();
                }

                return count;
            }
        }

        /**
         * Converts both sequences to String on every call so String.indexOf can search from start.
         */
        private static int indexOf(CharSequence cs, CharSequence searchChar, int start) {
            return cs.toString().indexOf(searchChar.toString(), start);
        }

        private static boolean isEmpty(CharSequence cs) {
            return cs == null || cs.length() == 0;
        }

    }

}
