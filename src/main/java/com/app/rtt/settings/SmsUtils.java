/*
 * Helper with no instances that builds the SMS dialog in code, without a layout resource. Its
 * views are pre-filled from the default preferences, and Cancel leaves them unchanged.
 */
package com.app.rtt.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.R;

/** SMS settings dialog. */
public final class SmsUtils {

	private SmsUtils() {
	}

	/** Dialog with the SMS channel switch (channel_sms) and its phone (channel_phone); OK stores them. */
	public static void showSmsParams(Activity activity) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		CheckBox enable = new CheckBox(activity);
		enable.setText(R.string.exp_channel_sms);
		enable.setChecked(preferences.getBoolean("channel_sms", false));
		EditText phone = new EditText(activity);
		phone.setHint(R.string.exp_channel_phone);
		phone.setInputType(InputType.TYPE_CLASS_PHONE);
		phone.setText(preferences.getString("channel_phone", ""));
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Converts 16 density-independent pixels to pixels; for example, a density of 2.0 gives 32
		// px of padding on each side.
		int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		layout.addView(enable);
		layout.addView(phone);
		// The OK listener captures the views and preferences. The phone is trimmed before storing,
		// so surrounding spaces are dropped, and commit writes synchronously.
		new AlertDialog.Builder(activity)
				.setTitle(R.string.set_sms_managment)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> preferences.edit().putBoolean("channel_sms", enable.isChecked())
						.putString("channel_phone", phone.getText().toString().trim()).commit())
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
