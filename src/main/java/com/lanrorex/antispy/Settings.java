package com.lanrorex.antispy;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lanrorex.antispy.utility.Language;

/**
 * The settings screen: the app's language.
 */
public class Settings extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		TextView language = findViewById(R.id.settings_language_value);
		language.setText(Language.getLocale(this).getDisplayName());
		findViewById(R.id.settings_language).setOnClickListener(new Settings$7(this));
	}
}
