/*
 * Click listener for buttons tied to one AppDialog on ActivityStart; the action code selects
 * confirm (0), cancel (1), settings (2) or grant (3), and any other value dismiss, each forwarding
 * activity, dialog and clicked view to a static method of ActivityStart.
 */
package com.lanrorex.antispy;

import android.view.View;

import dialog.AppDialog;

public final class StartItemClickHandler implements View.OnClickListener {
	public final ActivityStart activity;
	public final AppDialog item;
	public final int action;

	public StartItemClickHandler(ActivityStart activity, AppDialog item, int action) {
		this.action = action;
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onClick(View view) {
		switch(action) {
			case 0: {
				ActivityStart.onDialogConfirmClick(activity, item, view);
				return;
			}
			case 1: {
				ActivityStart.onDialogCancelClick(activity, item, view);
				return;
			}
			case 2: {
				ActivityStart.onDialogSettingsClick(activity, item, view);
				return;
			}
			case 3: {
				ActivityStart.onDialogGrantClick(activity, item, view);
				return;
			}
			default: {
				ActivityStart.onDialogDismissClick(activity, item, view);
				return;
			}
		}
	}
}
