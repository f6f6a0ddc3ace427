package com.lanrorex.antispy;

import android.view.View;

import dialog.AppDialog;

public final class SettingsClickHandler implements View.OnClickListener {
	public final Settings$7 settings;
	public final AppDialog item;
	public final int action;

	public SettingsClickHandler(Settings$7 settings, AppDialog item, int action) {
		this.action = action;
		this.settings = settings;
		this.item = item;
	}

	@Override
	public final void onClick(View view) {
		// Action 0 confirms and 1 cancels. Every other value resets, so an unexpected code
		// triggers reset rather than being ignored.
		switch(action) {
			case 0: {
				Settings$7.onConfirmClick(settings, item, view);
				return;
			}
			case 1: {
				Settings$7.onCancelClick(settings, item, view);
				return;
			}
			default: {
				Settings$7.onResetClick(settings, item, view);
				return;
			}
		}
	}
}
