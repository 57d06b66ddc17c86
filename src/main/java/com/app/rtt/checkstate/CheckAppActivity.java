/*
 * Shows one status line for each condition the tracker relies on: fine-location permission,
 * location enabled, alarms, battery-optimization exemption and notifications. The view is a padded
 * TextView built in code, and its text is rebuilt in onResume.
 */
package com.app.rtt.checkstate;

import android.Manifest;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.app.realtimetracker.R;
import com.app.realtimetracker.Service_AllTimeGps;
import com.app.rtt.settings.Activity_Settings_API23;
import com.lib.customtools.CustomTools;

/** Check-the-app screen: what the tracker's stable work depends on, each OK or not. */
public class CheckAppActivity extends AppCompatActivity {

	private TextView text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		text = new TextView(this);
		// 16 dp in pixels: at density 2.0 this is 32 px.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		setContentView(text);
	}

	@Override
	protected void onResume() {
		// Checked again on every resume, so a setting changed elsewhere shows when the user comes
		// back.
		super.onResume();
		text.setText(line(R.string.set_check_location, CustomTools.check_permission(this, Manifest.permission.ACCESS_FINE_LOCATION))
				+ line(R.string.set_check_gps, Service_AllTimeGps.isLocationEnabled(this))
				+ line(R.string.set_check_alarms, CustomTools.isAlarmEnabled(this))
				+ line(R.string.set_check_battery, Activity_Settings_API23.isIgnoringBatteryOptimizations(this))
				+ line(R.string.set_check_notifications, NotificationManagerCompat.from(this).areNotificationsEnabled()));
	}

	/**
	 * Fills set_state_line with the condition's name and its OK or failed word.
	 */
	private String line(int name, boolean ok) {
		return getString(R.string.set_state_line, getString(name), getString(ok ? R.string.set_check_ok : R.string.set_check_failed));
	}
}
