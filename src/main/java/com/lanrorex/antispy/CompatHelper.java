/*
 * Wraps a few platform calls behind static methods: permission check and request, color lookup,
 * exact alarms, layer drawable placement and text direction. Only requestPermissions and getColor
 * branch on the SDK level; the rest call the platform directly.
 */
package com.lanrorex.antispy;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.view.Gravity;

/**
 * Helper class to compatibility related stuff
 */
public abstract class CompatHelper {

    /**
     * Returns the raw check result, PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED, not a
     * boolean, so callers compare it themselves.
     */
    public static int hasWriteStoragePermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Below Android 6 permissions are granted at install, so there is nothing to ask.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            activity.requestPermissions(permissions, requestCode);
    }

    @SuppressWarnings("deprecation")
    public static int getColor(Context context, int resource) {
        // Context.getColor exists from Android 6; older releases fall back to the resources lookup
        // whose deprecation warning the annotation hides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return context.getColor(resource);
        return context.getResources().getColor(resource);
    }

    public static void scheduleExactAlarm(AlarmManager alarmManager, long triggerAtMillis, PendingIntent pendingIntent) {
        // triggerAtMillis is wall-clock epoch time, and the alarm may fire in idle mode.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
    }

    public static void centerLayer(LayerDrawable layerDrawable) {
        // Index 1 is the second layer of the drawable; the first layer keeps its own gravity.
        layerDrawable.setLayerGravity(1, Gravity.CENTER);
    }

    public static void setLayerSize(LayerDrawable layerDrawable, int width, int height) {
        // Width and height are in pixels and apply to that same second layer.
        layerDrawable.setLayerSize(1, width, height);
    }

    public static void applyTextDirection(StaticLayout.Builder builder,
                                          TextDirectionHeuristic direction) {
        builder.setTextDirection(direction);
    }

}
