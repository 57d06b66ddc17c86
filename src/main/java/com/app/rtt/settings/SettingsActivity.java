package com.app.rtt.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.app.realtimetracker.R;

/**
 * Settings screen: hosts ModesSettingsFragment with the int extra "mode" (default 0) as its "mode" argument.
 * Each mode is its own SettingsActivity, so Back returns to the screen that opened it.
 */
public class SettingsActivity extends AppCompatActivity {

	private final String Tag = "SettingsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			args.putInt("mode", getIntent().getIntExtra("mode", 0));
			ModesSettingsFragment fragment = new ModesSettingsFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}

	/** Opens the settings screen of the given mode on top of this one. */
	public void startLoadActivity(int mode) {
		startLoadActivity(mode, true);
	}

	/** Opens the settings screen of the given mode; keep false closes this screen. */
	public void startLoadActivity(int mode, boolean keep) {
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.setPackage(getPackageName());
		intent.putExtra("mode", mode);
		startActivity(intent);
		if (!keep) {
			finish();
		}
	}

	/** Titles the screen with set_titles[mode]; an unknown mode gets the title of mode 0. */
	public void setTitile(int mode) {
		String[] titles = getResources().getStringArray(R.array.set_titles);
		setTitle(mode >= 0 && mode < titles.length ? titles[mode] : titles[0]);
	}
}
