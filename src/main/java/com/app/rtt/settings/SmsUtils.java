package com.app.rtt.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.R;

/** SMS settings dialog. */
public final class SmsUtils {

	private SmsUtils() {
	}

	/** Dialog with one check box for pref_enable_sms; OK stores it. */
	public static void showSmsParams(Activity activity) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		CheckBox enable = new CheckBox(activity);
		enable.setText(R.string.set_enable_sms);
		enable.setChecked(preferences.getBoolean("pref_enable_sms", false));
		int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
		enable.setPadding(pad, pad, pad, pad);
		new AlertDialog.Builder(activity)
				.setTitle(R.string.set_sms_managment)
				.setView(enable)
				.setPositiveButton(android.R.string.ok, (dialog, which) ->
						preferences.edit().putBoolean("pref_enable_sms", enable.isChecked()).commit())
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
