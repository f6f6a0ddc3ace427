/*
 * Shows the current language and lets the user change it. Tapping the language row builds a dialog
 * with one radio button for each entry of language_tags, labelled from language_names. Confirming
 * stores the checked tag through Language.setLanguage and restarts the screen; reset stores null
 * instead, and cancel only closes the dialog.
 */
package com.lanrorex.antispy;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrorex.antispy.utility.Language;
import com.lanrorex.antispy.utility.Utility;

import dialog.AppDialog;

/**
 * The settings screen: the app's language.
 */
public class Settings extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		TextView language = findViewById(R.id.settings_language_value);
		// getDisplayName() names the locale in the default locale's language, so for example an
		// English default shows English for an en locale.
		language.setText(Language.getLocale(this).getDisplayName());
		findViewById(R.id.settings_language).setOnClickListener(new LanguageListener(this));
	}

	/**
	 * The language row: a dialog listing the offered languages.
	 */
	static final class LanguageListener implements View.OnClickListener {
		public final Settings settings;

		public LanguageListener(Settings settings) {
			this.settings = settings;
		}

		@Override
		public void onClick(View view) {
			AppDialog dialog = new AppDialog(settings, R.layout.dialog_language);
			RadioGroup list = dialog.findViewById(R.id.language_list);
			String[] tags = settings.getResources().getStringArray(R.array.language_tags);
			String[] names = settings.getResources().getStringArray(R.array.language_names);
			// tags and names are paired by index, so language_names needs at least as many entries
			// as language_tags, or this loop throws.
			for (int i = 0; i < tags.length; i++) {
				RadioButton button = new RadioButton(settings);
				// Each button gets a fresh id because the RadioGroup tracks the checked button by
				// its id; without one, getCheckedRadioButtonId would have nothing to report.
				button.setId(View.generateViewId());
				button.setText(names[i]);
				// The tag carries the language tag that onConfirmClick reads back.
				button.setTag(tags[i]);
				list.addView(button);
			}
			dialog.findViewById(R.id.dialog_confirm).setOnClickListener(new SettingsClickHandler(this, dialog, 0));
			dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new SettingsClickHandler(this, dialog, 1));
			dialog.findViewById(R.id.dialog_reset).setOnClickListener(new SettingsClickHandler(this, dialog, 2));
			dialog.show();
		}

		/**
		 * Stores the chosen language and restarts the screen; none chosen shows the error string.
		 */
		static void onConfirmClick(LanguageListener self, AppDialog item, View view) {
			RadioGroup list = item.findViewById(R.id.language_list);
			// With nothing checked, the group returns -1 (View.NO_ID), and findViewById then
			// returns null, which leads to the error toast.
			View chosen = list.findViewById(list.getCheckedRadioButtonId());
			if (chosen == null) {
				Toast.makeText(self.settings, R.string.error, Toast.LENGTH_SHORT).show();
				return;
			}
			// The cast holds because every button's tag was set from the String array
			// language_tags.
			Language.setLanguage(self.settings, (String) chosen.getTag());
			item.dismiss();
			Utility.restartActivity(self.settings);
		}

		static void onCancelClick(LanguageListener self, AppDialog item, View view) {
			item.dismiss();
		}

		static void onResetClick(LanguageListener self, AppDialog item, View view) {
			// Passes null instead of a tag; like confirm, it dismisses the dialog and restarts the
			// screen.
			Language.setLanguage(self.settings, null);
			item.dismiss();
			Utility.restartActivity(self.settings);
		}
	}
}
