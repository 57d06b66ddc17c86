/*
 * Checks that fixes taken by the running tracker reach a local TrackingServer and that the queues
 * empty after a send. setUp starts the server and points the primary server settings at it. fix()
 * starts the tracker or sends it a new start command, feeds a GPS fix and broadcasts read_intent.
 * runSend() finds the Service_Send intent the app started, runs it, and waits until last_send_time
 * is written. Sending finishes off the main thread, so the tests poll with short sleeps and looper
 * idles.
 */
package com.app.realtimetracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import com.app.rtt.events.Events;
import com.app.rtt.location.LocationData;
import com.app.rtt.location.LocationEventListener;
import com.app.rtt.protocols.ProtocolCache;
import com.app.rtt.protocols.Wialon;
import com.app.sqlwrapper.SQL_DataBaseWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lib.customtools.FileUtils;

import java.io.File;
import java.nio.file.Files;

import stubs.TrackingServer;

/** Fixes of the running tracker travel through coords_queue / ProtocolCache and Service_Send to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SendingTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * JUnit creates a new test instance per test, so each test gets its own server, stopped in
	 * tearDown.
	 */
	private final TrackingServer server = new TrackingServer(0);
	/**
	 * Null until the first fix(); later calls send the same controller another start command.
	 */
	private ServiceController<Service_AllTimeGps> tracker;
	private LocationManager lm;
	/**
	 * Fix time in ms; each fix adds 2000 first, so the first fix has time 3000.
	 */
	private long time = 1000;

	@Before
	public void setUp() throws Exception
	{
		server.start();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Lets the tracker schedule exact alarms in these tests.
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		lm = app.getSystemService(LocationManager.class);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Committed before any tracker start, so the first start already sends to the local server
		// with IMEI 111.
		prefs.edit().putString("custom_sbor_type", "0").putString("pref_sbor_type", "1").putString("server_address", "127.0.0.1")
				.putString("server_port", "" + server.getPort()).putString("server_imei", "111").commit();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the tracker (or re-reads its settings), gives it a GPS fix and sends read_intent. */
	private void fix()
	{
		if (tracker == null)
			tracker = Robolectric.buildService(Service_AllTimeGps.class).create().startCommand(0, 1);
		else
			tracker.startCommand(0, (int) time);
		idle();
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(55.75);
		l.setLongitude(37.62);
		l.setTime(time += 2000);
		// The fix is stamped with the current shadow elapsed time, so it counts as fresh.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		idle();
		app.sendBroadcast(new Intent("read_intent").setPackage(app.getPackageName()));
		idle();
	}

	/** Runs the Service_Send the app started and waits until its run wrote last_send_time. */
	private Service_Send runSend() throws InterruptedException
	{
		Intent i;
		// Skips other started services until a Service_Send intent turns up; if the queue runs
		// out, i is null and the assertion fails.
		do
			i = shadowOf(app).getNextStartedService();
		while (i != null && !Service_Send.class.getName().equals(i.getComponent().getClassName()));
		assertNotNull(i);
		// Zeroing the timestamp lets waitRun tell that this run has written it.
		prefs.edit().putLong("last_send_time", 0).commit();
		Service_Send s = Robolectric.buildService(Service_Send.class, i).create().startCommand(0, 1).get();
		waitRun();
		return s;
	}

	private void waitRun() throws InterruptedException
	{
		// Waits up to 500 x 20 ms, about 10 s, for last_send_time to become non-zero, then idles
		// to deliver what the run posted.
		for (int t = 0; t < 500 && prefs.getLong("last_send_time", 0) == 0; t++)
			Thread.sleep(20);
		idle();
	}

	private boolean got(String text)
	{
		// Locks the received list while the stream reads it.
		synchronized (server.received())
		{
			return server.received().stream().anyMatch(p -> p.contains(text));
		}
	}

	@Test
	public void fixReachesPrimaryServer() throws Exception
	{
		fix();
		assertTrue(SQL_DataBaseWrapper.GetCount("coords_queue") > 0);
		runSend();
		// The login packet carries IMEI 111 from setUp.
		assertTrue(got("#L#111;NA"));
		// 55.75 degrees is 55 degrees 45.0000 minutes (0.75 x 60), and 37.62 is 37 degrees 37.2000
		// minutes (0.62 x 60), with the longitude degrees padded to three digits.
		assertTrue(got("5545.0000;N;03737.2000;E"));
		assertEquals(0, SQL_DataBaseWrapper.GetCount("coords_queue"));

		// while it runs, send_by_alarm_intent sends again
		Commons.SendCoordToServiceSend(app, prefs, new ArrayList<>(Arrays.asList(server.received().get(1).substring(3))), 4, false, false, "t");
		// Reset so waitRun waits for the alarm-triggered run rather than returning at once.
		prefs.edit().putLong("last_send_time", 0).commit();
		app.sendBroadcast(new Intent("send_by_alarm_intent").setPackage(app.getPackageName()));
		idle();
		waitRun();
		assertEquals(0, SQL_DataBaseWrapper.GetCount("coords_queue"));
	}

	@Test
	public void secondaryServerGetsEachProtocolFromItsCache() throws Exception
	{
		// An empty primary address leaves only server 2, set to the same local port with IMEI 222.
		prefs.edit().putString("server_address", "").putBoolean("server2_enable", true).putString("server2_address", "127.0.0.1")
				.putString("server2_port", "" + server.getPort()).putString("server2_imei", "222").commit();
		// Expected start of the last packet for each server2_protocol p: 0 gives "#", 1 gives
		// "$$", 2 gives the IMEI "222,", and 3 gives "+RESP:GTFRI,".
		String[] heads = {"#", "$$", "222,", "+RESP:GTFRI,"};
		for (int p = 0; p < 4; p++)
		{
			prefs.edit().putInt("server2_protocol", p).commit();
			fix();
			// Each protocol has its own cache table, filled for server 2 by the fix and emptied by
			// the send.
			String table = ProtocolCache.tableOf(p);
			assertTrue(table, ProtocolCache.getCacheCount(2, table) > 0);
			runSend();
			assertEquals(table, 0, ProtocolCache.getCacheCount(2, table));
			String last = server.received().get(server.received().size() - 1);
			assertTrue(last, last.startsWith(heads[p]));
		}
		// no primary address: its queue is kept
		assertTrue(SQL_DataBaseWrapper.GetCount("coords_queue") >= 4);
	}

	@Test
	public void offlineModeQueuesNothingAndClearsEvents()
	{
		prefs.edit().putBoolean("offline_mode", true).commit();
		fix();
		// An event raised in offline mode must leave no row in events.
		Events.makeEvent(app, 4, 110, "0");
		idle();
		assertEquals(0, SQL_DataBaseWrapper.GetCount("coords_queue"));
		assertEquals(0, SQL_DataBaseWrapper.GetCount("events"));
		// Offline mode still records the fix in location_history.
		assertTrue(SQL_DataBaseWrapper.GetCount("location_history") > 0);
	}

	@Test
	public void boxPartlyAcceptedDeletesOnlyAcceptedRows() throws Exception
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// A real Wialon data packet built from an empty location with no IMEI; "bad" is a plain
		// string the server will not accept.
		String good = new Wialon(app, "", 0).createDataPacket(new LocationData(l, "A", 4), "", "", "", "", null);
		Commons.SendCoordToServiceSend(app, prefs, new ArrayList<>(Arrays.asList(good, good, "bad")), 5, true, true, "t");
		Service_Send s = runSend();
		List<String> got = server.received();
		// The server gets the login, then each good row as its own "#B#" packet; "bad" never
		// arrives and stays as the one queued row.
		assertEquals(Arrays.asList("#L#111;NA", "#B#" + good, "#B#" + good), got);
		assertEquals(1, SQL_DataBaseWrapper.GetCount("coords_queue"));
		// Waits up to 100 x 20 ms for the service to stop itself after the partly accepted batch.
		for (int t = 0; t < 100 && !shadowOf(s).isStoppedBySelf(); t++)
		{
			Thread.sleep(20);
			idle();
		}
		assertTrue(shadowOf(s).isStoppedBySelf());
	}

	@Test
	public void fixesGoToTheTrackFileLbsPointsOnlyWhenAllowed() throws Exception
	{
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		prefs.edit().putBoolean("pref_file_activate_write", true).commit();
		fix();
		// The first file in the Track folder under the app folder holds the track.
		File track = new File(FileUtils.getAppFolder(app), "Track").listFiles()[0];
		int lines = Files.readAllLines(track.toPath()).size();
		// Coordinates are written with six decimals between semicolons.
		assertTrue(Files.readAllLines(track.toPath()).get(0).contains(";55.750000;37.620000;"));

		Location lbs = new Location(LocationManager.NETWORK_PROVIDER);
		// A network fix with status "V" goes straight to the location listener; it adds no line
		// until pref_file_write_lbs is set, and then adds exactly one.
		LocationEventListener.getInstance().getListener().onLocationUpdate(new LocationData(lbs, "V", 0));
		assertEquals(lines, Files.readAllLines(track.toPath()).size());
		prefs.edit().putBoolean("pref_file_write_lbs", true).commit();
		LocationEventListener.getInstance().getListener().onLocationUpdate(new LocationData(lbs, "V", 0));
		assertEquals(lines + 1, Files.readAllLines(track.toPath()).size());
	}
}
