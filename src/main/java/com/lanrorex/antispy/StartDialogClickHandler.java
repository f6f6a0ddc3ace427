/*
 * Dialog button listener for ActivityStart: action 0 calls the positive handler and any other
 * value the negative one, both receiving the activity, the dialog and the platform's which
 * argument unchanged.
 */
package com.lanrorex.antispy;

import android.content.DialogInterface;

public final class StartDialogClickHandler implements DialogInterface.OnClickListener {
	public final ActivityStart activity;
	public final int action;

	public StartDialogClickHandler(ActivityStart activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch(action) {
			case 0: {
				ActivityStart.onDialogPositiveClick(activity, dialog, which);
			} break;
			default: {
				ActivityStart.onDialogNegativeClick(activity, dialog, which);
			} break;
		}
	}
}
