/*
 * Rebuilds a position from the last_lat and last_lon preference strings and sends a non-SOS test
 * through ChannelViewModel.sendChannelMessage on a background thread. It then shows one line per
 * channel with its result text, or a single notice when every channel reported -1.
 */
package com.app.rtt.settings;

import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.rtt.location.LocationData;
import com.app.rtt.settings.extrimchannels.ChannelViewModel;

/**
 * Check-state settings screen: sends a test message (not SOS) with the last saved position through the
 * channels that are on and shows each channel's result.
 */
public class Activity_Settings_CheckState extends AppCompatActivity {

	private final String Tag = "Activity_Settings_CheckState";
	private static final int[] CHANNEL_NAMES = {R.string.telegram_channel, R.string.viber_channel, R.string.vkontakte,
			R.string.email_channel, R.string.sms_channel};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		// Converts 16 dp to pixels; for example, a density of 2.0 gives 32 px.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		text.setText(R.string.set_checkstate_sending);
		setContentView(text);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		LocationData coord = null;
		// Unless both coordinates are present, the position stays null and the test is sent
		// without a location.
		if (!preferences.getString("last_lat", "").isEmpty() && !preferences.getString("last_lon", "").isEmpty()) {
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(Double.parseDouble(preferences.getString("last_lat", "")));
			location.setLongitude(Double.parseDouble(preferences.getString("last_lon", "")));
			coord = new LocationData(location, "A", 0);
		}
		// The lambda needs an effectively final variable, and coord is assigned twice.
		LocationData position = coord;
		// Sending runs off the UI thread. Only the final setText goes back to it through
		// runOnUiThread, since views must be changed on the UI thread.
		new Thread(() -> {
			int[] results = ChannelViewModel.sendChannelMessage(getApplicationContext(), Tag, position, "", false);
			StringBuilder message = new StringBuilder();
			boolean anyOn = false;
			for (int i = 0; i < results.length; i++) {
				// A result of -1 is taken as a channel that is off; any other code marks the
				// channel as on.
				anyOn |= results[i] != -1;
				message.append(getString(R.string.set_state_line, getString(CHANNEL_NAMES[i]), Commons.getTparamError(this, results[i])));
			}
			String shown = anyOn ? message.toString() : getString(R.string.set_checkstate_no_channel);
			runOnUiThread(() -> text.setText(shown));
		}).start();
	}
}
