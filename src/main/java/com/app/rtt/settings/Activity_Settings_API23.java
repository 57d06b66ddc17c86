package com.app.rtt.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.realtimetracker.R;

/** Android 6.0 (API 23) battery settings screen: whether the app is exempt from battery optimisation, and a button to the system's list. */
public class Activity_Settings_API23 extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_activity_state);
		Button open = findViewById(R.id.set_state_button);
		open.setText(R.string.set_api23_open);
		open.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		((TextView) findViewById(R.id.set_state_text)).setText(isIgnoringBatteryOptimizations(this) ? R.string.set_api23_exempt : R.string.set_api23_not_exempt);
	}

	/** True when the app is exempt from battery optimisation (always below API 23, which has none). */
	public static boolean isIgnoringBatteryOptimizations(Context context) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| context.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(context.getPackageName());
	}
}
