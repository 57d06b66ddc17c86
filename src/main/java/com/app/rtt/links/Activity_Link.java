/*
 * Shows the monitoring platform address and the stored login, with a button that opens the address
 * in whatever app handles ACTION_VIEW for it.
 */
package com.app.rtt.links;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.R;
import com.lib.customtools.WebApi;

/** Monitoring-link screen: the address of the monitoring platform and the account's login; the button opens the address. */
public class Activity_Link extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the state screen's layout; its text and button are filled here.
		setContentView(R.layout.set_activity_state);
		String address = WebApi.getMonitoringPlatform(this, WebApi.MAIN_PLATFORM);
		// Empty when no login is stored.
		String login = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_lgt_login", "");
		((TextView) findViewById(R.id.set_state_text)).setText(getString(R.string.set_link_text, address, login));
		Button open = findViewById(R.id.set_state_button);
		open.setText(R.string.set_link_open);
		// The lambda keeps the address that was read at creation.
		open.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address))));
	}
}
