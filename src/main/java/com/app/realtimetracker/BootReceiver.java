package com.app.realtimetracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * After boot, starts the tracker as pref_autostart_new says: "0" never, "1" only when it was running
 * when the phone went off (Service_start_type not 0), "2" always.
 */
public class BootReceiver extends BroadcastReceiver
{
	private static final String Tag = "BootReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
			return;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String autostart = prefs.getString("pref_autostart_new", "1");
		if ("2".equals(autostart) || ("1".equals(autostart) && prefs.getInt("Service_start_type", 0) != 0))
			Commons.startTracker(prefs, new StartSettings(context, Tag));
	}
}
