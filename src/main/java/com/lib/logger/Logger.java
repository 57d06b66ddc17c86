package com.lib.logger;

import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.App_Application;
import com.lib.customtools.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static logger: writes to logcat and, when file logging is on and the call asks for it, appends the line
 * to the daily file "<yyyyMMdd>.log" in the log folder.
 */
public final class Logger
{
	/** null until set: then pref "pref_log_mode" decides. */
	private static Boolean fileLogging;
	/** Log folder chosen with setLogFolder; null = app folder + "/Log". */
	private static String logFolder;

	private Logger() {}

	public static void v(String tag, String msg, boolean toFile)
	{
		Log.v(tag, msg);
		write("V", tag, msg, toFile);
	}

	public static void i(String tag, String msg, boolean toFile)
	{
		Log.i(tag, msg);
		write("I", tag, msg, toFile);
	}

	public static void e(String tag, String msg, boolean toFile)
	{
		Log.e(tag, msg);
		write("E", tag, msg, toFile);
	}

	/** Logs the message with the exception's stack trace. */
	public static void e(String tag, String msg, Exception ex, boolean toFile)
	{
		Log.e(tag, msg, ex);
		write("E", tag, msg + "\n" + Log.getStackTraceString(ex), toFile);
	}

	public static void setFileLogging(boolean on)
	{
		fileLogging = on;
	}

	/** Puts the log folder into "<path of the tree>/Log" when the tree Uri resolves to a path. */
	public static void setLogFolder(Uri treeUri)
	{
		App_Application app = App_Application.getInstance();
		if (app == null)
			return;
		String path = FileUtils.getFullPathFromTreeUri(app, treeUri);
		if (path != null && !path.isEmpty())
			logFolder = path + File.separator + "Log";
	}

	/** The log folder in use, "" when there is none. */
	public static String getFilePath()
	{
		if (logFolder != null)
			return logFolder;
		App_Application app = App_Application.getInstance();
		return app == null ? "" : FileUtils.getAppFolder(app).getAbsolutePath() + File.separator + "Log";
	}

	/** Deletes the *.log files of path last changed more than pref_log_period (7) days ago. */
	public static void deleteOldLogs(String path)
	{
		File[] files = path == null ? null : new File(path).listFiles();
		if (files == null)
			return;
		long limit = System.currentTimeMillis() - logPeriodDays() * 24L * 3600 * 1000;
		for (File f : files)
		{
			if (f.isFile() && f.getName().endsWith(".log") && f.lastModified() < limit && !f.delete())
				Log.e("Logger", "Cannot delete " + f);
		}
	}

	private static int logPeriodDays()
	{
		App_Application app = App_Application.getInstance();
		if (app == null)
			return 7;
		Object value = PreferenceManager.getDefaultSharedPreferences(app).getAll().get("pref_log_period");
		try
		{
			return value == null ? 7 : Integer.parseInt(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return 7;
		}
	}

	private static boolean isFileLogging(App_Application app)
	{
		if (fileLogging != null)
			return fileLogging;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		return prefs.getBoolean("pref_log_mode", false);
	}

	private static synchronized void write(String level, String tag, String msg, boolean toFile)
	{
		if (!toFile)
			return;
		App_Application app = App_Application.getInstance();
		if (app == null || !isFileLogging(app))
			return;
		File folder = new File(getFilePath());
		if (!folder.exists() && !folder.mkdirs())
			return;
		Date now = new Date();
		File file = new File(folder, new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log");
		try (FileWriter writer = new FileWriter(file, true))
		{
			writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now) + " " + level + "/" + tag + ": " + msg + "\n");
		}
		catch (IOException ignored)
		{
			// file logging is best effort
		}
	}
}
