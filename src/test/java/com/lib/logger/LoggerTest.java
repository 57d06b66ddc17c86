/*
 * Exercises Logger's file output under Robolectric. deleteOldLogs prunes a folder by file age
 * against the day count stored in pref_log_period. The level methods append to a per-day file only
 * while file logging is on and their last argument is true.
 */
package com.lib.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest
{
	@Test
	public void deleteOldLogsRemovesOnlyLogFilesOlderThanThePeriod() throws Exception
	{
		Context ctx = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("pref_log_period", 3).commit();
		File dir = new File(ctx.getFilesDir(), "logs");
		dir.mkdirs();
		long now = System.currentTimeMillis();
		// With a 3-day period, the 5-day-old log must go and the 1-day-old one stay; the .txt file
		// of the same age shows that only .log names are pruned.
		File oldLog = file(dir, "20000101.log", now - TimeUnit.DAYS.toMillis(5));
		File newLog = file(dir, "20000102.log", now - TimeUnit.DAYS.toMillis(1));
		File oldTxt = file(dir, "20000101.txt", now - TimeUnit.DAYS.toMillis(5));

		Logger.deleteOldLogs(dir.getPath());

		assertFalse(oldLog.exists());
		assertTrue(newLog.exists());
		assertTrue(oldTxt.exists());
	}

	@Test
	public void fileLoggingAppendsOnlyRequestedLinesToTheDailyFile() throws Exception
	{
		Logger.setFileLogging(true);
		Logger.i("T", "hello", true);
		Logger.v("T", "not in file", false);
		Logger.setFileLogging(false);
		Logger.e("T", "logging off", true);

		// The file is named yyyyMMdd.log in getFilePath(), and the exact match proves that it
		// holds only the i line, as timestamp, level letter, tag and message.
		File log = new File(Logger.getFilePath(), new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log");
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(text, text.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} I/T: hello\n"));
	}

	private static File file(File dir, String name, long modified) throws Exception
	{
		File f = new File(dir, name);
		Files.write(f.toPath(), "x".getBytes("UTF-8"));
		assertTrue(f.setLastModified(modified));
		return f;
	}
}
