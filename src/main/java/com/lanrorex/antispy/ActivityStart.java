/*
 * Builds the shared app state through DeviceStatus.init before the layout is set, then gives each
 * of the four start buttons its own StartClickHandler. The main path starts at onContinueClick,
 * which opens a consent dialog. onDialogConfirmClick then checks write-storage permission: without
 * it a permission dialog offers grant, app settings or dismiss, and with it the device status is
 * written into start_text. The info dialog shows system details, and onDialogPositiveClick leads
 * from it into the same consent path. Dialog buttons are bound from show listeners through bind,
 * not at creation.
 */
package com.lanrorex.antispy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.lanrorex.antispy.utility.Utility;

import dialog.AppDialog;

/**
 * The launcher screen: consent, storage permission, system info and the device status.
 */
public class ActivityStart extends Activity {
	/**
	 * Request code sent with the storage permission request in onDialogGrantClick, so the result
	 * can be matched to that request.
	 */
	private static final int REQUEST_STORAGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before anything calls DeviceStatus.getInstance(), which returns null until init
		// has run; done() reads the status from it. When the activity is recreated, init keeps the
		// first state.
		DeviceStatus.init(this);
		setContentView(R.layout.activity_start);
		findViewById(R.id.start_continue).setOnClickListener(new StartClickHandler(this, 0));
		findViewById(R.id.start_info).setOnClickListener(new StartClickHandler(this, 1));
		findViewById(R.id.start_settings).setOnClickListener(new StartClickHandler(this, 2));
		findViewById(R.id.start_skip).setOnClickListener(new StartClickHandler(this, 3));
	}

	/**
	 * The StartShowHandler, carrying showAction, is installed before show() so that it fires for
	 * this showing.
	 */
	private static void showDialog(ActivityStart activity, int layout, int showAction) {
		AppDialog dialog = new AppDialog(activity, layout);
		dialog.setOnShowListener(new StartShowHandler(activity, showAction));
		dialog.show();
	}

	/**
	 * The handler carries the dialog, so the item methods below can dismiss it. A layout without a
	 * view of this id makes findViewById return null and this line throw.
	 */
	private static void bind(ActivityStart activity, AppDialog dialog, int id, int action) {
		dialog.findViewById(id).setOnClickListener(new StartItemClickHandler(activity, dialog, action));
	}

	/**
	 * Shows the device status on the start screen.
	 */
	private static void done(ActivityStart activity) {
		TextView text = activity.findViewById(R.id.start_text);
		// name() puts the enum constant's own word into the start_status format, so a Threat
		// status shows the word Threat as written in the enum.
		text.setText(activity.getString(R.string.start_status, DeviceStatus.getInstance().getStatus().name()));
	}

	static void onContinueClick(ActivityStart activity, View view) {
		showDialog(activity, R.layout.dialog_consent, 2);
	}

	static void onInfoClick(ActivityStart activity, View view) {
		// The message is Utility.getSystemInfo's text for this app name. Both buttons get a
		// StartDialogClickHandler, and the show listener is set before show() so it runs for this
		// showing.
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.start_info)
				.setMessage(Utility.getSystemInfo(activity, activity.getString(R.string.app_name)))
				.setPositiveButton(R.string.start_continue, new StartDialogClickHandler(activity, 0))
				.setNegativeButton(R.string.close, new StartDialogClickHandler(activity, 1))
				.create();
		dialog.setOnShowListener(new StartShowHandler(activity, 0));
		dialog.show();
	}

	static void onSettingsClick(ActivityStart activity, View view) {
		// Fully qualified because the imported android.provider.Settings would otherwise shadow
		// the app's own Settings screen in this package.
		activity.startActivity(new Intent(activity, com.lanrorex.antispy.Settings.class));
	}

	static void onSkipClick(ActivityStart activity, View view) {
		done(activity);
	}

	static void onDialogPositiveClick(ActivityStart activity, DialogInterface dialog, int which) {
		// Moves from the info dialog into the consent flow; onContinueClick ignores its view, so
		// null is passed.
		onContinueClick(activity, null);
	}

	static void onDialogNegativeClick(ActivityStart activity, DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * The system info can be selected and copied.
	 */
	static void onInfoDialogShow(ActivityStart activity, DialogInterface dialog) {
		// The message view is fetched by the framework id android.R.id.message; the null check
		// skips a dialog that has no such view.
		TextView message = ((AlertDialog) dialog).findViewById(android.R.id.message);
		if (message != null) message.setTextIsSelectable(true);
	}

	static void onConsentDialogShow(ActivityStart activity, DialogInterface dialog) {
		bind(activity, (AppDialog) dialog, R.id.dialog_confirm, 0);
		bind(activity, (AppDialog) dialog, R.id.dialog_cancel, 1);
	}

	static void onPermissionDialogShow(ActivityStart activity, DialogInterface dialog) {
		bind(activity, (AppDialog) dialog, R.id.dialog_grant, 3);
		bind(activity, (AppDialog) dialog, R.id.dialog_settings, 2);
		bind(activity, (AppDialog) dialog, R.id.dialog_dismiss, 4);
	}

	/**
	 * Runs after consent. The consent dialog is dismissed first; then either the permission dialog
	 * is opened or, when access is already granted, the status is shown at once.
	 */
	static void onDialogConfirmClick(ActivityStart activity, AppDialog item, View view) {
		item.dismiss();
		if (CompatHelper.hasWriteStoragePermission(activity) != PackageManager.PERMISSION_GRANTED)
			showDialog(activity, R.layout.dialog_permission, 1);
		else
			done(activity);
	}

	static void onDialogCancelClick(ActivityStart activity, AppDialog item, View view) {
		item.dismiss();
	}

	static void onDialogGrantClick(ActivityStart activity, AppDialog item, View view) {
		item.dismiss();
		// Only WRITE_EXTERNAL_STORAGE is asked for, under REQUEST_STORAGE.
		Utility.askPermission(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
	}

	static void onDialogSettingsClick(ActivityStart activity, AppDialog item, View view) {
		item.dismiss();
		// Settings here is android.provider.Settings, not the app screen. This opens the system
		// details page of this app, where permissions can be granted by hand; the URI reads
		// package: followed by this app's package name.
		activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", activity.getPackageName(), null)));
	}

	static void onDialogDismissClick(ActivityStart activity, AppDialog item, View view) {
		item.dismiss();
	}
}
