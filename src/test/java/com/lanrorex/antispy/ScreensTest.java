/*
 * Robolectric tests for the start screen and the settings screen. Each test launches
 * ActivityStart, presses views and dialog buttons through tap, and checks the dialog, toast,
 * permission request or started activity that follows. tap idles the main looper after every
 * click, because dialog shows and button handlers are posted there. The newest dialog is then
 * taken from ShadowDialog. The tests cover the info, consent, permission, skip and language flows,
 * and the status text that follows DeviceStatus's quarantine.
 */
package com.lanrorex.antispy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanrorex.antispy.signature.scan.AI;
import com.lanrorex.antispy.signature.scan.match.AppMatch;
import com.lanrorex.antispy.signature.scan.match.Match;
import com.lanrorex.antispy.utility.Language;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

public class ScreensTest extends AppTestBase {

    /**
     * Builds the activity from the app's launch intent and takes it through setup (create, start,
     * resume), so its views exist before any click.
     */
    private ActivityStart start() {
        return Robolectric.buildActivity(ActivityStart.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
    }

    /**
     * Clicks the view, then runs what the click posted (dialog shows, button messages).
     */
    private static Dialog tap(android.view.View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Looks the id up inside the given dialog. An id the dialog lacks gives a null view, and
     * performClick then throws NullPointerException.
     */
    private static Dialog click(Dialog dialog, int id) {
        return tap(dialog.findViewById(id));
    }

    @Test
    public void infoShowsSystemInfoAndLeadsOnToConsent() {
        ActivityStart activity = start();
        tap(activity.findViewById(R.id.start_info));
        // The info dialog is an AlertDialog whose message carries the system info text.
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(info).getMessage().toString().contains("Android version"));
        // The negative button only closes the dialog. The positive button, used below, opens the
        // consent dialog, which is recognised by its dialog_confirm view.
        tap(info.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(info.isShowing());

        tap(activity.findViewById(R.id.start_info));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm) != null);
    }

    @Test
    public void consentThenPermissionDialog() {
        ActivityStart activity = start();
        tap(activity.findViewById(R.id.start_continue));
        Dialog consent = ShadowDialog.getLatestDialog();
        // Cancel only dismisses consent and asks nothing further.
        click(consent, R.id.dialog_cancel);
        assertFalse(consent.isShowing());

        // storage not granted: confirm leads to the permission dialog
        tap(activity.findViewById(R.id.start_continue));
        Dialog permission = click(ShadowDialog.getLatestDialog(), R.id.dialog_confirm);
        // dialog_grant requests WRITE_EXTERNAL_STORAGE. Robolectric records the request instead of
        // showing a system prompt.
        click(permission, R.id.dialog_grant);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        tap(activity.findViewById(R.id.start_continue));
        permission = click(ShadowDialog.getLatestDialog(), R.id.dialog_confirm);
        // dialog_settings opens this app's details page in system settings, addressed by a
        // package: URI.
        click(permission, R.id.dialog_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", context.getPackageName(), null), settings.getData());

        tap(activity.findViewById(R.id.start_continue));
        permission = click(ShadowDialog.getLatestDialog(), R.id.dialog_confirm);
        // dialog_dismiss just closes the permission dialog.
        click(permission, R.id.dialog_dismiss);
        assertFalse(permission.isShowing());

        // granted: confirm shows the status
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(activity.findViewById(R.id.start_continue));
        click(ShadowDialog.getLatestDialog(), R.id.dialog_confirm);
        // With the permission held, confirm skips the permission dialog and writes the status. It
        // is Safe because nothing has been quarantined in this test.
        assertEquals("Device status: Safe", ((TextView) activity.findViewById(R.id.start_text)).getText().toString());
    }

    @Test
    public void skipShowsTheDeviceStatus() {
        ActivityStart activity = start();
        tap(activity.findViewById(R.id.start_skip));
        TextView text = activity.findViewById(R.id.start_text);
        assertEquals("Device status: Safe", text.getText().toString());

        // A Match around an AppMatch typed MALWARE, put in DeviceStatus's quarantine, is enough to
        // turn the status to Threat on the next skip. The same TextView shows the new text.
        AppMatch threat = new AppMatch("com.example.spy");
        threat.setType(AI.Type.MALWARE);
        DeviceStatus.getInstance().quarantine().put(new Match(threat));
        tap(activity.findViewById(R.id.start_skip));
        assertEquals("Device status: Threat", text.getText().toString());
    }

    @Test
    public void settingsChoosesTheLanguage() {
        ActivityStart activity = start();
        tap(activity.findViewById(R.id.start_settings));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The settings button starts Settings, and its intent is reused below to build that
        // activity.
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();

        tap(settings.findViewById(R.id.settings_language));
        Dialog languages = ShadowDialog.getLatestDialog();
        // Confirming before any language is picked shows the error toast and keeps the dialog
        // open.
        click(languages, R.id.dialog_confirm);
        assertEquals(context.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(languages.isShowing());
        click(languages, R.id.dialog_cancel);
        assertFalse(languages.isShowing());

        tap(settings.findViewById(R.id.settings_language));
        languages = ShadowDialog.getLatestDialog();
        RadioGroup list = languages.findViewById(R.id.language_list);
        // Index 1 of the list is German here. Confirming it stores the locale, finishes Settings
        // and starts Settings again.
        tap(list.getChildAt(1));
        click(languages, R.id.dialog_confirm);
        assertEquals(Locale.GERMAN, Language.getLocale(context));
        assertTrue(settings.isFinishing());
        assertEquals(Settings.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // A fresh Settings from the same intent. Reset clears the chosen language, so getLocale
        // falls back to the default locale, and the activity finishes again.
        settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        tap(settings.findViewById(R.id.settings_language));
        click(ShadowDialog.getLatestDialog(), R.id.dialog_reset);
        assertEquals(Locale.getDefault(), Language.getLocale(context));
        assertTrue(settings.isFinishing());
    }
}
