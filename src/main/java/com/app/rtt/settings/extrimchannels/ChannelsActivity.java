package com.app.rtt.settings.extrimchannels;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.app.realtimetracker.R;

/**
 * Settings screen of the message channels: turns telegram, viber, vkontakte, e-mail and SMS on or
 * off and holds the phone the SMS channel uses when a request gives none.
 */
public class ChannelsActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.exp_channels_title);
		if (savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new ChannelsFragment())
					.commit();
		}
	}

	/** The channel preferences (res/xml/exp_channels_preferences.xml). */
	public static class ChannelsFragment extends PreferenceFragmentCompat
	{
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			setPreferencesFromResource(R.xml.exp_channels_preferences, rootKey);
		}
	}
}
