/*
 * Shows a multiple-choice list of setting categories, all checked at start. On OK it applies one
 * action to the checked ones according to the start_type extra: export to a JSON file in the app
 * folder, import from it, or reset to defaults. apply turns the checked positions into a boolean
 * array indexed like Settings_Export.CATEGORIES. That array is passed positionally to
 * Settings_Export or Settings_Import, or used to pick the keys to clear. Each branch yields a
 * message that is logged and shown as a toast, and the activity finishes with RESULT_OK even when
 * the action failed.
 */
package com.app.rtt.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.R;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Lets the user pick setting categories (all checked at first) and then, by extra "start_type",
 * exports them to the settings file in the app folder (0), imports them from that file (1) or
 * resets them to their defaults (2), and finishes.
 */
public class Activity_Export_Categories extends AppCompatActivity
{
	private static final String Tag = "Activity_Export_Categories";

	/** Name of the settings file in the app folder. */
	public static final String SETTINGS_FILE = "rtt_settings.json";

	/**
	 * Every preference screen whose defaults are written again after a reset; a removed key gets a
	 * default back only if one of these screens declares it.
	 */
	private static final int[] PREFERENCE_XMLS = {
		R.xml.modes_preferences, R.xml.sos_preferences, R.xml.total_preferences,
		R.xml.stable_preferences, R.xml.share_preferences, R.xml.main_preferences,
		R.xml.ext_preferences, R.xml.remote_preferences, R.xml.views_preferences,
		R.xml.background_preferences, R.xml.android5_preferences, R.xml.map_settings,
		R.xml.job_settings_preferences, R.xml.file_preferences, R.xml.exp_channels_preferences
	};

	private int startType;
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exp_activity_categories);
		// Any value other than 1 or 2, including a missing extra, selects export.
		startType = getIntent().getIntExtra("start_type", 0);
		setTitle(startType == 1 ? R.string.exp_title_import
				: startType == 2 ? R.string.exp_title_defaults : R.string.exp_title_export);

		list = findViewById(R.id.exp_list);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice,
				getResources().getStringArray(R.array.exp_categories)));
		// These positions are the category indexes that apply reads back from the checked
		// positions.
		for (int i = 0; i < Settings_Export.CATEGORIES.length; i++)
			list.setItemChecked(i, true);

		Button ok = findViewById(R.id.exp_ok);
		ok.setOnClickListener(v -> apply());
	}

	private void apply()
	{
		boolean[] f = new boolean[Settings_Export.CATEGORIES.length];
		SparseBooleanArray checked = list.getCheckedItemPositions();
		for (int i = 0; i < f.length; i++)
			f[i] = checked.get(i);

		File file = new File(FileUtils.getAppFolder(this), SETTINGS_FILE);
		String message;
		if (startType == 1)
		{
			// A null text means the file was missing or unreadable, and then nothing is imported.
			String text = read(file);
			message = getString(text == null ? R.string.exp_import_error : R.string.exp_import_done);
			if (text != null)
			{
				new Settings_Import(this).import_settings(text, f[0], f[1], f[2], f[3], f[4], f[5],
						f[6], f[7], f[8], f[9], f[10], f[11], f[12], f[13], f[14], f[15], f[16], f[17],
						f[18], f[19], f[20], f[21], f[22], f[23], f[24], f[25], f[26], f[27], f[28], f[29]);
			}
		}
		else if (startType == 2)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			for (int c = 0; c < f.length; c++)
			{
				if (f[c])
				{
					for (String key : Settings_Export.CATEGORIES[c])
						editor.remove(key);
				}
			}
			// commit writes synchronously, so the removed keys are gone before setDefaultValues
			// runs. That call fills in only keys without a value, which is why the keys are
			// removed first.
			editor.commit();
			for (int xml : PREFERENCE_XMLS)
				PreferenceManager.setDefaultValues(this, xml, true);
			message = getString(R.string.exp_defaults_done);
		}
		else
		{
			String json = new Settings_Export(this).export(f[0], f[1], f[2], f[3], f[4], f[5], f[6],
					f[7], f[8], f[9], f[10], f[11], f[12], f[13], f[14], f[15], f[16], f[17], f[18],
					f[19], f[20], f[21], f[22], f[23], f[24], f[25], f[26], f[27], f[28], f[29]).toString();
			message = write(file, json) ? getString(R.string.exp_export_done, file.getAbsolutePath())
					: getString(R.string.exp_export_error);
		}
		Logger.i(Tag, "start_type " + startType + ": " + message, true);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		setResult(RESULT_OK);
		finish();
	}

	private static boolean write(File file, String text)
	{
		// FileOutputStream truncates an existing file, so each export replaces the previous one.
		try (OutputStream os = new FileOutputStream(file))
		{
			os.write(text.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (Exception e)
		{
			Logger.e(Tag, "write " + file, e, true);
			return false;
		}
	}

	/** File text, or null when it cannot be read. */
	private static String read(File file)
	{
		try (InputStream is = new FileInputStream(file))
		{
			return FileUtils.readText(is);
		}
		catch (Exception e)
		{
			Logger.e(Tag, "read " + file, e, true);
			return null;
		}
	}
}
