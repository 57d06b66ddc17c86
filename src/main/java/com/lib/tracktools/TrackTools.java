/*
 * Formats a location as one semicolon-separated line and appends such lines to a per-day text file
 * in the app folder's Track subfolder. make_coord_string produces the line that write_in_file
 * takes, and the empty line it returns for a null location is skipped by write_in_file.
 */
package com.lib.tracktools;

import android.location.Location;

import com.app.realtimetracker.App_Application;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Track file helpers: one text line per position, appended to the daily file in "<app folder>/Track". */
public final class TrackTools
{
	private static final String Tag = "TrackTools";

	private TrackTools() {}

	/** "yyyy-MM-dd HH:mm:ss;lat;lon;alt;speed_kmh;bearing;accuracy;satellites" at the location's time; "" without location. */
	public static String make_coord_string(int satellites, Location location)
	{
		if (location == null)
			return "";
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(location.getTime()));
		// Speed is multiplied by 3.6 to turn m/s into km/h, so 10 m/s is written as 36.0.
		// Locale.US keeps a dot as the decimal separator.
		return String.format(Locale.US, "%s;%.6f;%.6f;%.1f;%.1f;%.1f;%.1f;%d", time, location.getLatitude(), location.getLongitude(),
				location.getAltitude(), location.getSpeed() * 3.6, location.getBearing(), location.getAccuracy(), satellites);
	}

	/** Appends the line to "<app folder>/Track/<yyyyMMdd>.txt". */
	public static void write_in_file(String line)
	{
		App_Application app = App_Application.getInstance();
		if (app == null || line == null || line.isEmpty())
			return;
		File folder = new File(FileUtils.getAppFolder(app), "Track");
		if (!folder.exists() && !folder.mkdirs())
		{
			Logger.e(Tag, "Cannot create " + folder, false);
			return;
		}
		// The file name uses the current date, not the location's time.
		File file = new File(folder, new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".txt");
		try (FileWriter writer = new FileWriter(file, true))
		{
			writer.write(line + "\n");
		}
		catch (IOException e)
		{
			// The failure goes to logcat only, because toFile is false.
			Logger.e(Tag, "Track write failed", e, false);
		}
	}
}
