/*
 * Asks the user to accept or decline the policy and reports the choice to the caller as the
 * activity result.
 */
package com.app.realtimetracker;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

/** Shows the log/privacy policy; Accept stores policy_accepted=true and returns RESULT_OK, Decline cancels. */
public class Activity_Policy extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.core_policy_title);
		setContentView(R.layout.core_activity_policy);

		findViewById(R.id.core_policy_accept).setOnClickListener(v -> {
			// commit writes the flag synchronously, so it is stored before RESULT_OK reaches the
			// caller and Commons.isPolicy reads it.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("policy_accepted", true).commit();
			setResult(RESULT_OK);
			finish();
		});
		findViewById(R.id.core_policy_decline).setOnClickListener(v -> {
			setResult(RESULT_CANCELED);
			finish();
		});
	}
}
