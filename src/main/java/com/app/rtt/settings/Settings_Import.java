/*
 * Maps each selected category flag to its key list in Settings_Export.CATEGORIES and copies
 * matching JSON values into one preference editor, committed once at the end.
 */
package com.app.rtt.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.lib.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes settings exported by {@link Settings_Export} back into the preferences, for the selected
 * categories only. An empty or broken JSON text changes nothing.
 */
public class Settings_Import
{
	private static final String Tag = "Settings_Import";

	private final SharedPreferences preferences;

	public Settings_Import(Context context)
	{
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void import_settings(String settings, boolean c0, boolean c1, boolean c2, boolean c3,
			boolean c4, boolean c5, boolean c6, boolean c7, boolean c8, boolean c9, boolean c10,
			boolean c11, boolean c12, boolean c13, boolean c14, boolean c15, boolean c16, boolean c17,
			boolean c18, boolean c19, boolean c20, boolean c21, boolean c22, boolean c23, boolean c24,
			boolean c25, boolean c26, boolean c27, boolean c28, boolean c29)
	{
		// The flag order must match CATEGORIES: flag c covers CATEGORIES[c].
		boolean[] flags = {c0, c1, c2, c3, c4, c5, c6, c7, c8, c9, c10, c11, c12, c13, c14, c15,
				c16, c17, c18, c19, c20, c21, c22, c23, c24, c25, c26, c27, c28, c29};
		// Checked before parsing, so null or "" returns without logging anything.
		if (TextUtils.isEmpty(settings))
			return;
		JSONObject json;
		try
		{
			json = new JSONObject(settings);
		}
		catch (JSONException e)
		{
			Logger.e(Tag, "broken settings", e, true);
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		for (int c = 0; c < Settings_Export.CATEGORIES.length; c++)
		{
			if (!flags[c])
				continue;
			for (String key : Settings_Export.CATEGORIES[c])
			{
				// opt returns null for an absent key, which matches no branch below, so the stored
				// value stays.
				Object value = json.opt(key);
				// A JSON integer is stored as int unless the key already holds a long, in which
				// case it is widened. Numbers beyond int range arrive as Long and are stored as
				// long. Doubles and nested objects match no branch and are skipped.
				if (value instanceof Boolean)
					editor.putBoolean(key, (Boolean) value);
				else if (value instanceof Integer && !(preferences.getAll().get(key) instanceof Long))
					editor.putInt(key, (Integer) value);
				else if (value instanceof Integer || value instanceof Long)
					editor.putLong(key, ((Number) value).longValue());
				else if (value instanceof String)
					editor.putString(key, (String) value);
			}
		}
		// A single commit writes all selected keys together, after every category has been read.
		editor.commit();
	}
}
