/*
 * Show listener for ActivityStart dialogs: when the dialog appears, action 0 calls the info
 * handler, 1 the permission handler and any other value the consent handler, each with the
 * activity and the shown dialog.
 */
package com.lanrorex.antispy;

import android.content.DialogInterface;

public final class StartShowHandler implements DialogInterface.OnShowListener {
	public final ActivityStart activity;
	public final int action;

	public StartShowHandler(ActivityStart activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void onShow(DialogInterface dialog) {
		switch(action) {
			case 0: {
				ActivityStart.onInfoDialogShow(activity, dialog);
				return;
			}
			case 1: {
				ActivityStart.onPermissionDialogShow(activity, dialog);
				return;
			}
			default: {
				ActivityStart.onConsentDialogShow(activity, dialog);
				return;
			}
		}
	}
}
