package com.app.rtt.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.app.realtimetracker.R;

/**
 * Server settings read by ConnectionParams and Commons.is_offline_mode: the primary and secondary servers, the Wialon
 * IPS password and version, and offline mode.
 */
public class Activity_Settings_Server_Control extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ServerSettingsFragment()).commit();
		}
	}

	/** Shows R.xml.server_preferences; its lists are stored as ints (the chosen entry value). */
	public static class ServerSettingsFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.server_preferences, rootKey);
			SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
			for (String key : new String[] {"server_protocol", "wialon_version", "server2_protocol"}) {
				ListPreference list = findPreference(key);
				// not persistent: the XML default stands until an int is stored
				list.setValue(String.valueOf(prefs.getInt(key, Integer.parseInt(list.getValue()))));
				list.setOnPreferenceChangeListener((preference, value) -> prefs.edit().putInt(key, Integer.parseInt((String) value)).commit());
			}
		}
	}
}
