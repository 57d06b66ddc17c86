package com.app.realtimetracker;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** Tells the user that GPS (extra "who" 0) or LBS (other values) is off and opens the location settings. */
public class Activity_GPS_LBS_off extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.core_activity_gps_off);

		int who = getIntent().getIntExtra("who", 0);
		((TextView) findViewById(R.id.core_gps_off_text)).setText(who == 0 ? R.string.core_gps_off : R.string.core_lbs_off);

		findViewById(R.id.core_gps_off_settings).setOnClickListener(v -> {
			startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			finish();
		});
	}
}
