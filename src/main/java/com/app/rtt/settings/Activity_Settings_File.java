/*
 * Settings screen that fills the activity's content area with a preference fragment built from the
 * file_preferences resource.
 */
package com.app.rtt.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.app.realtimetracker.R;

/** Track-file settings: pref_file_activate_write and pref_file_write_lbs (read by Service_AllTimeGps). */
public class Activity_Settings_File extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs only on a fresh start. After recreation the fragment manager restores the
		// existing fragment, and adding another would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new FileSettingsFragment()).commit();
		}
	}

	/** Shows R.xml.file_preferences. */
	public static class FileSettingsFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.file_preferences, rootKey);
		}
	}
}
