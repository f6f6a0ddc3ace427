/*
 * One click listener for ActivityStart buttons, picked by action code: 0 continue, 1 info, 2
 * settings, and any other value skip; each case forwards the activity and the clicked view to a
 * static method of ActivityStart.
 */
package com.lanrorex.antispy;

import android.view.View;

public final class StartClickHandler implements View.OnClickListener {
	public final ActivityStart activity;
	public final int action;

	public StartClickHandler(ActivityStart activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		switch(action) {
			case 0: {
				ActivityStart.onContinueClick(activity, view);
				return;
			}
			case 1: {
				ActivityStart.onInfoClick(activity, view);
				return;
			}
			case 2: {
				ActivityStart.onSettingsClick(activity, view);
				return;
			}
			default: {
				ActivityStart.onSkipClick(activity, view);
				return;
			}
		}
	}
}
