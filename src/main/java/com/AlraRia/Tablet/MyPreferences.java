package com.AlraRia.Tablet;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class MyPreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The options are stored in the default preferences, which ViewByRoom reads in onCreate.
		addPreferencesFromResource(R.xml.preferences);
	}
}
