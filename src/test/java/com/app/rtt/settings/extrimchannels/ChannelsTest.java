/*
 * Runs the tracker service against a local account server and checks what the channels send when a
 * fix arrives: messenger messages queued on the server, SMS texts, the error line on the main
 * screen, and the error notification with its delete action. Each test sets channel preferences,
 * starts Service_AllTimeGps, sends a request_notification broadcast or clicks the SOS widget, and
 * then feeds a simulated GPS fix at 55.75, 37.62. setUp registers the account and enables
 * location; tearDown stops the server. Results arrive on other threads, so checks go through
 * waitFor, which idles the main looper until the condition holds.
 */
package com.app.rtt.settings.extrimchannels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import com.app.realtimetracker.Activity_RealTimeTracker;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.realtimetracker.Service_AllTimeGps;
import com.app.rtt.widgets.Widget_SOS;
import com.app.sqlwrapper.SQL_DataBaseWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.AccountServer;

/** Channel messages sent by the running tracker on the next fix, their errors, and clear_queue. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest
{
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	private final AccountServer server = new AccountServer();
	private final LocationManager lm = ctx.getSystemService(LocationManager.class);
	private ServiceController<Service_AllTimeGps> tracker;

	@Before
	public void setUp() throws Exception
	{
		server.addAccount("user", "pw");
		server.start();
		// Points the platform at the local server with a valid login and stores the two collection
		// type settings the tracker reads.
		prefs.edit().putString("monitoring_platform", server.getBaseUrl()).putString("pref_lgt_login", "user")
				.putString("pref_lgt_passwd", "pw").putString("custom_sbor_type", "0")
				.putString("pref_sbor_type", "1").commit();
		// Fine location permission plus an enabled GPS provider lets the tracker take the
		// simulated fixes.
		shadowOf((Application) ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void requestNotificationSendsTheFixToMessengersAndSms() throws Exception
	{
		prefs.edit().putBoolean("channel_telegram", true).putBoolean("channel_viber", true)
				.putBoolean("channel_sms", true).putString("channel_phone", "+1999").commit();
		startTracker();
		// The phone in the request overrides the configured +1999, as the later SMS destination
		// shows.
		request("+15550001");
		fix(true);
		// Two messenger channels give two queued messages; SMS goes through the device and is read
		// from the shadow manager.
		waitFor(() -> server.queuedMessages("user").size() == 2 && sms() != null);
		List<String> queue = server.queuedMessages("user");
		assertTrue(queue.get(0), queue.get(0).startsWith("telegram:Location: 55.750000, 37.620000"));
		assertTrue(queue.get(1).startsWith("viber:Location: "));
		assertEquals("+15550001", sms().getDestinationAddress());
		// The SMS carries a map link with the coordinates to six decimals.
		assertTrue(sms().getText().contains("https://maps.google.com/?q=55.750000,37.620000"));
	}

	@Test
	public void sosWidgetSendsSosToTheConfiguredPhone() throws Exception
	{
		prefs.edit().putBoolean("channel_vk", true).putBoolean("channel_sms", true)
				.putString("channel_phone", "+1999").commit();
		startTracker();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
		// Clicks the view of a freshly created SOS widget.
		widgets.getViewFor(widgets.createWidget(Widget_SOS.class, R.layout.set_widget_sos)).performClick();
		// No read broadcast is sent here; the widget click alone makes the next fix go out as an
		// SOS.
		fix(false);
		waitFor(() -> server.queuedMessages("user").size() == 1 && sms() != null);
		// Besides the messages, the SOS also leaves a row in coords_queue whose coordinate string
		// contains the event text checked here.
		assertTrue(DatabaseUtils.stringForQuery(SQL_DataBaseWrapper.getDatabase(), "select group_concat(coord_string) from coords_queue", null).contains("event:1:106"));
		assertTrue(server.queuedMessages("user").get(0).startsWith("vk:SOS! Location: "));
		assertEquals("+1999", sms().getDestinationAddress());
		assertTrue(sms().getText().startsWith("SOS! "));
	}

	@Test
	public void failingChannelIsShownOnTheOpenMainScreen() throws Exception
	{
		// The server is stopped before anything is sent, so the Telegram send cannot reach the
		// account server.
		server.stop(); // account server down
		prefs.edit().putBoolean("channel_telegram", true).commit();
		// The main screen is built before the tracker starts, so it is already open when the error
		// comes in.
		TextView sos = Robolectric.buildActivity(Activity_RealTimeTracker.class).setup().get().findViewById(R.id.core_sos_text);
		startTracker();
		request(null);
		fix(true);
		// Expected text: the error prefix, the channel name, ": ", the text for error code 1, and
		// a newline.
		String expected = ctx.getString(R.string.sos_send_error) + ctx.getString(R.string.telegram_channel) + ": " + Commons.getTparamError(ctx, 1) + "\n";
		waitFor(() -> expected.equals(sos.getText().toString()));
	}

	@Test
	public void failingChannelNotifiesAndDeleteClearsTheQueue() throws Exception
	{
		prefs.edit().putBoolean("channel_email", true).putBoolean("channel_sms", true).commit(); // no phone: error 3
		startTracker();
		NotificationManager nm = tracker.get().getSystemService(NotificationManager.class);
		request(null);
		fix(true);
		// The error notification is posted with id 99999.
		waitFor(() -> shadowOf(nm).getNotification(99999) != null);
		// The email still gets queued on the server even though the SMS fails.
		assertEquals(1, server.queuedMessages("user").size());
		Notification.Action delete = shadowOf(nm).getNotification(99999).actions[0];
		assertEquals(ctx.getString(R.string.menu_delete), delete.title.toString());
		// Firing the action's PendingIntent both empties the server queue and removes the
		// notification.
		delete.actionIntent.send();
		waitFor(() -> server.queuedMessages("user").isEmpty() && shadowOf(nm).getNotification(99999) == null);
	}

	@Test
	public void accountErrorsNeedNoNetworkOrComeFromTheServer()
	{
		prefs.edit().putBoolean("channel_telegram", true).putString("pref_lgt_passwd", "wrong").commit();
		// With the server up, a wrong password yields 1001 in the first result slot.
		assertEquals(1001, ChannelViewModel.sendChannelMessage(ctx, "t", null, "", false)[0]);
		prefs.edit().putString("pref_lgt_passwd", "").commit();
		server.stop();
		// With an empty password and the server down, the first slot holds 2, which needs no
		// network, and the second slot holds -1.
		int[] results = ChannelViewModel.sendChannelMessage(ctx, "t", null, "", false);
		assertEquals(2, results[0]);
		assertEquals(-1, results[1]);
	}

	private void startTracker()
	{
		// Creates the service and delivers one start command with flags 0 and start id 1.
		tracker = Robolectric.buildService(Service_AllTimeGps.class).create().startCommand(0, 1);
		idle();
	}

	private void request(String phone)
	{
		// setPackage keeps the broadcast inside this app; result_phone may be null, and then the
		// configured phone is used.
		ctx.sendBroadcast(new Intent("request_notification").setPackage(ctx.getPackageName())
				.putExtra("result_chanel", 1).putExtra("result_phone", phone));
		idle();
	}

	/** A GPS fix at 55.75, 37.62, read through read_intent when asked. */
	private void fix(boolean read)
	{
		if (read)
			ctx.sendBroadcast(new Intent(Service_AllTimeGps.READ_INTENT).setPackage(ctx.getPackageName()));
		idle();
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(55.75);
		l.setLongitude(37.62);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		// The fix is stamped with both the current wall clock and the elapsed realtime clock.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		idle();
	}

	private ShadowSmsManager.TextSmsParams sms()
	{
		SmsManager m = ctx.getSystemService(SmsManager.class);
		// Falls back to SmsManager.getDefault() when the system service lookup gives null; returns
		// null until a text has been sent.
		return shadowOf(m != null ? m : SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls at most 250 times, idling and then sleeping 20 ms, about 5 s; one last idle runs
		// before the assert, which fails if the condition never held.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
		{
			idle();
			Thread.sleep(20);
		}
		idle();
		assertTrue(condition.getAsBoolean());
	}
}
