package com.app.rtt.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.app.realtimetracker.R;
import com.lib.customtools.WebApi;

/** Share-with-friends screen: hands the monitoring platform's address to the system's share sheet and closes. */
public class ShareSettingsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, WebApi.getMonitoringPlatform(this, WebApi.MAIN_PLATFORM));
		startActivity(Intent.createChooser(send, getString(R.string.label_share)));
		finish();
	}
}
