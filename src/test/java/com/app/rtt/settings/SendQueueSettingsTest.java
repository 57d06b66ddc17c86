/*
 * Tests the send queue entries in settings mode 6, and the dialog that appears after defaults are
 * applied in mode 2 while the secondary server's Wialon cache still holds rows. Packets reach the
 * coords_queue table through Commons.SendCoordToServiceSend, and cache rows are added with
 * ProtocolCache per server and protocol. menu() clicks a preference and then an item of its list
 * dialog. The network tests run a one-connection socket server on its own thread and poll the main
 * looper until the send result appears.
 */
package com.app.rtt.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.realtimetracker.Service_Send;
import com.app.rtt.protocols.ProtocolCache;
import com.app.sqlwrapper.SQL_DataBaseWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import stubs.TrackingServer;

/** The queue entries of settings mode 6 and the cache check after defaults/import in mode 2. */
@RunWith(RobolectricTestRunner.class)
public class SendQueueSettingsTest extends SettingsTestBase
{
	/**
	 * One Wialon data row used as cache content; it goes to the server as "#D#" followed by this
	 * text.
	 */
	private static final String MSG = "020124;030405;5545.0000;N;03737.2000;E;0;0;0;5;NA;NA;NA;NA;NA;NA";

	private void queue(String... packets)
	{
		// Arrays.asList gives a fixed-size list, so it is copied into a resizable ArrayList before
		// being passed on.
		Commons.SendCoordToServiceSend(app, prefs, new ArrayList<>(Arrays.asList(packets)), 4, false, false, "t");
	}

	private void menu(String key, int item)
	{
		click(key);
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_dlg);
		// The item position is passed as both position and id; the idle lets the item's action and
		// any dialog it opens run.
		list.performItemClick(null, item, item);
		idle();
	}

	private String summary(String key)
	{
		return fragment().findPreference(key).getSummary().toString();
	}

	@Test
	public void queueScreensShowAndChangeRealCounts()
	{
		// Turns on server 2 with protocol 1, whose cache rows are the "mt_60" ones counted in
		// queue_size2.
		prefs.edit().putBoolean("server2_enable", true).putInt("server2_protocol", 1).commit();
		queue("a", "b", "c");
		ProtocolCache.insertCaheItem(2, "mt_60", "x");
		ProtocolCache.insertCaheItem(2, "mt_60", "y");
		open(6);
		// The summaries show the counts as they were when the screen opened: 3 queued packets and
		// 2 cache rows.
		assertEquals("3", summary("queue_size"));
		assertEquals("2", summary("queue_size2"));

		queue("d");
		// Item 1 recounts, so the packet queued after the screen opened shows up: 3 + 1 = 4.
		menu("queue_size", 1);
		assertEquals("4", summary("queue_size"));
		// Item 2 asks for confirmation; only after OK are the table and the summary both back at
		// 0.
		menu("queue_size", 2);
		ok();
		assertEquals("0", summary("queue_size"));
		assertEquals(0, SQL_DataBaseWrapper.GetCount("coords_queue"));

		menu("queue_size2", 2);
		ok();
		assertEquals("0", summary("queue_size2"));
		assertEquals(0, ProtocolCache.getCacheCount(2, "mt_60"));
		ProtocolCache.insertCaheItem(2, "mt_60", "z");
		menu("queue_size2", 1);
		assertEquals("1", summary("queue_size2"));

		// Item 0 starts Service_Send with stopself set and tracker_type 5.
		menu("queue_size", 0);
		Intent send = shadowOf(app).getNextStartedService();
		assertEquals(Service_Send.class.getName(), send.getComponent().getClassName());
		assertTrue(send.getBooleanExtra("stopself", false));
		assertEquals(5, send.getIntExtra("tracker_type", 0));
	}

	/** Defaults from the mode 2 menu switch the secondary protocol away from a non-empty Wialon cache; Send is chosen. */
	private void defaultsLeaveWialonCache()
	{
		// Adds one Wialon row for server 2 before each run, so the cache is never empty when the
		// dialog checks it.
		ProtocolCache.insertCaheItem(2, "wialon", MSG);
		open(2);
		menu("settings_expimp", 4);
		// Item 4 starts an activity for a result; the protocol is switched to 1 before the OK
		// result comes back, so the handling sees the secondary protocol leaving Wialon.
		prefs.edit().putInt("server2_protocol", 1).commit();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		idle();
		ok(); // cache not empty: Send
	}

	private void oldServer(int port)
	{
		// Server 2 points at the loopback address with protocol 0 and IMEI 333.
		prefs.edit().putBoolean("server2_enable", true).putInt("server2_protocol", 0).putString("server2_address", "127.0.0.1")
				.putString("server2_port", "" + port).putString("server2_imei", "333").commit();
	}

	/** A Wialon server that, once go is open, answers the lines in turn and then drops the connection. */
	private static int scripted(CountDownLatch go, String... answers) throws IOException
	{
		// Port 0 lets the system pick a free port, which the method returns to the caller.
		ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			// Accepts one client only; try-with-resources closes the socket and the server when
			// the script ends or fails.
			try (ServerSocket s = server; Socket c = s.accept())
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
				// A latch made with count 0 lets the script run at once; a count of 1 holds the
				// replies until the test opens it.
				go.await();
				for (String answer : answers)
				{
					// Reads one line per answer before replying, then reads one more line and
					// closes, which drops the connection at the following send.
					in.readLine();
					c.getOutputStream().write((answer + "\r\n").getBytes());
				}
				in.readLine();
			}
			catch (Exception ignored)
			{
			}
		}).start();
		return server.getLocalPort();
	}

	private void awaitFailure() throws InterruptedException
	{
		// Polls at most 300 times with a 20 ms sleep, about 6 s, for the latest dialog to show the
		// failure message.
		for (int t = 0; t < 300 && !str(R.string.package_sended_fail2).equals(message()); t++)
		{
			Thread.sleep(20);
			idle();
		}
		assertEquals(str(R.string.package_sended_fail2), message());
	}

	@Test
	public void cacheSendKeepsWhatFailed() throws Exception
	{
		// No address or port has been stored for server 2 here, so this send fails and the single
		// row stays.
		prefs.edit().putBoolean("server2_enable", true).putInt("server2_protocol", 0).commit();
		defaultsLeaveWialonCache();
		awaitFailure();
		assertEquals(1, ProtocolCache.getCacheCount(2, "wialon"));

		// 16 rows go as boxes of 15 and 1; the connection drops at the second box
		oldServer(scripted(new CountDownLatch(0), "#AL#1", "#AB#15", "#AL#1"));
		// 1 kept row plus 14 here plus 1 from the helper makes 16; the server acknowledges the
		// first box of 15, so exactly 1 row is left.
		for (int i = 0; i < 14; i++)
			ProtocolCache.insertCaheItem(2, "wialon", MSG);
		defaultsLeaveWialonCache();
		awaitFailure();
		assertEquals(1, ProtocolCache.getCacheCount(2, "wialon"));
	}

	@Test
	public void leavingTheScreenDuringTheCacheSendIsSafe() throws Exception
	{
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The handler writes into an array because a lambda can only capture effectively final
		// locals; it catches exceptions thrown on any thread.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		try
		{
			CountDownLatch go = new CountDownLatch(1);
			oldServer(scripted(go, "#AL#1"));
			defaultsLeaveWialonCache();
			// The activity is destroyed while the server thread is still held by the latch;
			// opening the latch afterwards makes the send finish with the screen gone.
			controller.pause().stop().destroy();
			go.countDown();
			// Gives any late crash up to 50 × 20 ms, about 1 s, to arrive.
			for (int t = 0; t < 50 && crash[0] == null; t++)
				Thread.sleep(20);
			assertNull(crash[0]);
		}
		finally
		{
			// Restores the previous handler even when the assert fails, so later tests keep their
			// normal handler.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void oldWialonCacheIsSentAfterDefaults() throws Exception
	{
		TrackingServer server = new TrackingServer(0);
		server.start();
		try
		{
			oldServer(server.getPort());
			defaultsLeaveWialonCache();
			// Polls at most 300 times with a 20 ms sleep, about 6 s, until the Wialon cache table
			// has been dropped.
			for (int t = 0; t < 300 && ProtocolCache.isTableExists("wialon"); t++)
			{
				Thread.sleep(20);
				idle();
			}
			assertFalse(ProtocolCache.isTableExists("wialon"));
			// The server receives a login with IMEI 333 and then the one cached row as a data
			// packet.
			assertEquals(Arrays.asList("#L#333;NA", "#D#" + MSG), server.received());
		}
		finally
		{
			server.stop();
		}
	}
}
