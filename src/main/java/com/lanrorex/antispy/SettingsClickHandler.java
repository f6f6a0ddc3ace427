/*
 * One click listener for three actions on an AppDialog, picked by the action code: 0 runs confirm,
 * 1 runs cancel and any other value runs reset, each passing the stored listener, dialog and
 * clicked view to a static method of Settings.LanguageListener.
 */
package com.lanrorex.antispy;

import android.view.View;

import dialog.AppDialog;

public final class SettingsClickHandler implements View.OnClickListener {
	public final Settings.LanguageListener listener;
	public final AppDialog item;
	public final int action;

	public SettingsClickHandler(Settings.LanguageListener listener, AppDialog item, int action) {
		this.action = action;
		this.listener = listener;
		this.item = item;
	}

	@Override
	public final void onClick(View view) {
		switch(action) {
			case 0: {
				Settings.LanguageListener.onConfirmClick(listener, item, view);
				return;
			}
			case 1: {
				Settings.LanguageListener.onCancelClick(listener, item, view);
				return;
			}
			default: {
				Settings.LanguageListener.onResetClick(listener, item, view);
				return;
			}
		}
	}
}
