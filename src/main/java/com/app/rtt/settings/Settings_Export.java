package com.app.rtt.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.lib.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Collects the stored settings of the selected categories into a JSON object (settings export to
 * a file or to the account server). {@link #CATEGORIES} is the one definition of the 30 categories.
 */
public class Settings_Export
{
	private static final String Tag = "Settings_Export";

	/** Number of setting categories; export/import take one flag per category, in this order. */
	public static final int CATEGORY_COUNT = 30;

	/** Preference keys of each category, in the order of the 30 flags (and of R.array.exp_categories). */
	static final String[][] CATEGORIES = {
		{"pref_lgt_login", "pref_lgt_passwd", "reg_state"},                                  // 0 account
		{"pref_passwd", "pwd_enabled", "apppass"},                                           // 1 password / pincode
		{"custom_sbor_type", "pref_sbor_type"},                                              // 2 collection type
		{"send_interval_custom"},                                                            // 3 collection interval
		{"custom_send_all", "custom_send_time_all"},                                         // 4 send all at once
		{"send_interval_econom", "wait_interval_econom"},                                    // 5 economy interval
		{"accuracy_econom", "econom_sbor_type"},                                             // 6 economy accuracy
		{"server_address", "server_port", "server_imei", "server_protocol"},                 // 7 primary server
		{"server2_enable", "server2_address", "server2_port", "server2_imei", "server2_protocol"}, // 8 secondary server
		{"wialon_password", "wialon_version"},                                               // 9 wialon
		{"pref_job", "pref_alarm"},                                                          // 10 job / alarm
		{"pref_timer_mode"},                                                                 // 11 timer mode
		{"pref_notification"},                                                               // 12 tray notification
		{"stop_btn_notification", "is_buttons_blocked"},                                     // 13 stop button
		{"is_foreground"},                                                                   // 14 foreground
		{"notgps_alert"},                                                                    // 15 GPS-off alert
		{"pref_autostart_new"},                                                              // 16 autostart
		{"pref_file_activate_write"},                                                        // 17 file track
		{"pref_file_write_lbs"},                                                             // 18 file LBS
		{"pref_log_mode"},                                                                   // 19 logging
		{"pref_log_period"},                                                                 // 20 log period
		{"app_folder", "app_folder_tree"},                                                   // 21 app folder
		{"pref_map_folder", "map_folder_tree"},                                              // 22 map folder
		{"pref_mapsforge_folder", "mapsforge_folder_tree"},                                  // 23 mapsforge folder
		{"widgets_states"},                                                                  // 24 widgets
		{"channel_telegram", "channel_viber", "channel_vk", "channel_email"},                // 25 messenger channels
		{"channel_sms", "channel_phone"},                                                    // 26 SMS
		{"offline_mode"},                                                                    // 27 offline mode
		{"pref_devadmin"},                                                                   // 28 device admin
		{"language"},                                                                        // 29 language
	};

	private final SharedPreferences preferences;

	public Settings_Export(Context context)
	{
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** The stored values of the selected categories; keys not stored are left out. */
	public JSONObject export(boolean c0, boolean c1, boolean c2, boolean c3, boolean c4, boolean c5,
			boolean c6, boolean c7, boolean c8, boolean c9, boolean c10, boolean c11, boolean c12,
			boolean c13, boolean c14, boolean c15, boolean c16, boolean c17, boolean c18, boolean c19,
			boolean c20, boolean c21, boolean c22, boolean c23, boolean c24, boolean c25, boolean c26,
			boolean c27, boolean c28, boolean c29)
	{
		boolean[] flags = {c0, c1, c2, c3, c4, c5, c6, c7, c8, c9, c10, c11, c12, c13, c14, c15,
				c16, c17, c18, c19, c20, c21, c22, c23, c24, c25, c26, c27, c28, c29};
		JSONObject json = new JSONObject();
		Map<String, ?> all = preferences.getAll();
		for (int c = 0; c < CATEGORIES.length; c++)
		{
			if (!flags[c])
				continue;
			for (String key : CATEGORIES[c])
			{
				Object value = all.get(key);
				if (value instanceof Boolean || value instanceof Integer || value instanceof Long
						|| value instanceof String)
				{
					try
					{
						json.put(key, value);
					}
					catch (JSONException e)
					{
						Logger.e(Tag, "export " + key, e, false);
					}
				}
			}
		}
		return json;
	}
}
