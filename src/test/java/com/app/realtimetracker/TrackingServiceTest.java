package com.app.realtimetracker;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import com.app.rtt.events.Events;
import com.app.rtt.jobs.JobSendBroadcast;
import com.app.rtt.settings.adaptive.AdaptiveHandler;
import com.app.rtt.settings.adaptive.AdaptiveMode;
import com.app.sqlwrapper.SQL_DataBaseWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Service_AllTimeGps driven through LocationHelper, the shadow LocationManager and its broadcasts (issue 3). */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest
{
	private Application app;
	private SharedPreferences prefs;
	private LocationManager lm;
	private final List<Integer> states = new ArrayList<>();
	private long fixTime = 1000;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("pref_sbor_type", "1").commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		lm = app.getSystemService(LocationManager.class);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent i)
			{
				states.add(i.getIntExtra("state", -1));
			}
		}, new IntentFilter("com.app.rtt.updatestate"), Context.RECEIVER_NOT_EXPORTED);
	}

	private ServiceController<Service_AllTimeGps> start(String mode)
	{
		prefs.edit().putString("custom_sbor_type", mode).commit();
		states.clear();
		ServiceController<Service_AllTimeGps> c = Robolectric.buildService(Service_AllTimeGps.class).create().startCommand(0, 1);
		idle();
		return c;
	}

	private void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void send(String action)
	{
		app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
		idle();
	}

	private void fix(String provider, double lat)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(37.5);
		l.setTime(fixTime += 2000);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		idle();
	}

	private int lastState()
	{
		return states.get(states.size() - 1);
	}

	private String notice()
	{
		return notice(3377);
	}

	private String notice(int id)
	{
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private static String q(String sql)
	{
		try (Cursor c = SQL_DataBaseWrapper.getDatabase().rawQuery(sql, null))
		{
			c.moveToFirst();
			return c.getString(0);
		}
	}

	private static int queued()
	{
		return Integer.parseInt(q("select count(*) from coords_queue"));
	}

	private List<String> alarms()
	{
		List<String> actions = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
			actions.add(shadowOf(a.operation).getSavedIntent().getAction());
		return actions;
	}

	@Test
	public void startsInEachCollectionMode() throws Exception
	{
		ServiceController<Service_AllTimeGps> c = start("1");
		assertEquals(1, lastState());
		assertEquals(app.getString(R.string.notification_gps_wait), notice());
		assertTrue(alarms().contains("read_intent") && alarms().contains("lbs_update_intent"));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(((WifiManager.WifiLock) field(c.get(), "wifiLock")).isHeld());
		c.destroy();

		c = start("0");
		assertEquals(1, lastState());
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(GPS_PROVIDER).size());
		c.destroy();

		c = start("10");
		assertEquals(5, lastState());
		assertEquals(List.of("lbs_update_intent"), alarms());
		fix(NETWORK_PROVIDER, 48.25);
		send("lbs_update_intent");
		assertEquals("48.25", prefs.getString("last_lat", ""));
		c.destroy();

		c = start("abc");
		assertEquals(1, lastState());
		c.destroy();

		assertTrue(shadowOf(start("7").get()).isStoppedBySelf());
	}

	@Test
	public void jobSchedulerTimerChainAndTimerServiceDriveTheReads() throws Exception
	{
		prefs.edit().putBoolean("pref_job", true).putString("send_interval_custom", "1").commit();
		start("1");
		JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
		fix(NETWORK_PROVIDER, 48.25);
		Robolectric.buildService(JobSendBroadcast.class).create().get()
				.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
		idle();
		assertEquals("48.25", prefs.getString("last_lat", ""));

		fix(GPS_PROVIDER, 55.5);
		int before = queued();
		Thread.sleep(1500); // the one-second Timer chain broadcasts read_intent
		idle();
		assertTrue(queued() > before);

		prefs.edit().putBoolean("pref_job", false).putBoolean("pref_timer_mode", true).commit();
		shadowOf(app).clearStartedServices();
		start("0");
		Intent timer = shadowOf(app).getNextStartedService();
		assertEquals(TimerService.class.getName(), timer.getComponent().getClassName());
		Robolectric.buildService(TimerService.class, timer).create().startCommand(0, 1);
		fix(GPS_PROVIDER, 55.6);
		before = queued();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(queued() > before);
	}

	@Test
	public void gpsOffAtStart()
	{
		shadowOf(lm).setProviderEnabled(GPS_PROVIDER, false);
		start("0").destroy();
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(Activity_GPS_LBS_off.class.getName(), alert.getComponent().getClassName());
		assertEquals(0, alert.getIntExtra("who", -1));

		prefs.edit().putBoolean("notgps_alert", false).commit();
		start("0");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(2, lastState());
		assertEquals(app.getString(R.string.notification_gps_off), notice());
	}

	@Test
	public void trayStopActionFollowsTheSetting()
	{
		start("1");
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		assertNull(shadowOf(nm).getNotification(3377).actions);
		prefs.edit().putBoolean("stop_btn_notification", true).commit();
		send("show_notification_intent");
		assertEquals(app.getString(R.string.tools_stop), shadowOf(nm).getNotification(3377).actions[0].title.toString());
	}

	@Test
	public void fixAcquiredLostOutOfAndInService()
	{
		start("0");
		fix(GPS_PROVIDER, 55.5);
		assertEquals(0, lastState());
		assertEquals(app.getString(R.string.notification_gps_read), notice());
		assertEquals("55.5", prefs.getString("last_lat", ""));
		assertTrue(q("select coord_string from coords_queue").contains("event:1:117"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		send("read_intent");
		assertEquals(1, lastState());
		assertEquals(app.getString(R.string.notification_gps_lost), notice());

		shadowOf(lm).setProviderEnabled(GPS_PROVIDER, false);
		idle();
		assertEquals(2, lastState());
		assertEquals(app.getString(R.string.notification_gps_off), notice());

		shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
		idle();
		assertEquals(1, lastState());
		assertEquals("116,114,115", q("select group_concat(code) from events"));

		fix(GPS_PROVIDER, 56);
		assertEquals(0, lastState());
		assertEquals("56.0", prefs.getString("last_lat", ""));
	}

	@Test
	public void broadcastCommands()
	{
		start("0");
		fix(GPS_PROVIDER, 55.5);
		send("read_intent");
		assertEquals(2, queued());
		send(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
		assertEquals(3, queued());

		prefs.edit().putBoolean("pref_timer_mode", true).commit();
		send("read_intent");
		assertEquals(3, queued());
		send("com.app.realtimetracker.timer");
		assertEquals(4, queued());

		send(Intent.ACTION_SCREEN_OFF);
		send(Intent.ACTION_SCREEN_ON);
		String packets = q("select group_concat(coord_string, '|') from coords_queue");
		assertTrue(packets.contains("event:1:111") && packets.contains("event:1:110"));

		prefs.edit().putLong("live_timestamp", 0).commit();
		send("live_timestamp_intent");
		assertTrue(prefs.getLong("live_timestamp", 0) > 0);

		send("get_states_intent");
		assertEquals(0, lastState());

		app.sendBroadcast(new Intent("foreground_mode_intent").setPackage(app.getPackageName()).putExtra("new_value", false));
		idle();
		assertEquals(app.getString(R.string.notification_gps_read), notice(100005));
	}

	@Test
	public void eventsCallTheServiceBack()
	{
		start("0");
		fix(GPS_PROVIDER, 55.5);
		int before = queued();

		Events.makeEvent(app, 4, 101, "0");
		assertTrue(prefs.getBoolean("stopevent", false));
		Events.makeEvent(app, 4, 106, "0");
		idle();
		assertEquals(before + 2, queued());
		assertTrue(q("select group_concat(coord_string, '|') from coords_queue").contains("SOS:1:1"));
		assertEquals("0", q("select count(*) from events"));
	}

	@Test
	public void stopPaths()
	{
		Service_AllTimeGps s = Robolectric.buildService(Service_AllTimeGps.class, new Intent("stop_service")).create().startCommand(0, 1).get();
		assertTrue(shadowOf(s).isStoppedBySelf());

		Robolectric.buildService(StopService.class).create().startCommand(0, 1);
		idle();
		assertEquals(Service_AllTimeGps.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, prefs.getInt("Service_start_type", -1));
		assertEquals(4, lastState());

		ServiceController<Service_AllTimeGps> c = start("1");
		c.get().onTaskRemoved(null);
		assertEquals(Service_AllTimeGps.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(Service_AllTimeGps.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(4, prefs.getInt("Service_start_type", -1));

		c.destroy();
		assertTrue(alarms().isEmpty());
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
	}

	@Test
	public void adaptiveFilterDecidesWhichReadIsReported() throws Exception
	{
		Thread presets = new Thread(AdaptiveMode::initFirstDbModes);
		presets.start();
		presets.join();
		prefs.edit().putString("pref_sbor_type", "0").commit();
		ServiceController<Service_AllTimeGps> c = start("0");
		AdaptiveHandler h = (AdaptiveHandler) field(field(c.get(), "locHelper"), "adaptiveHandler");
		for (int i = 0; i < 300 && h.getCurrentMode() == null; i++)
			Thread.sleep(10);

		fix(GPS_PROVIDER, 55.5);
		assertEquals(0, queued());
		fix(GPS_PROVIDER, 55.5001);
		send("read_intent");
		assertEquals(1, queued());
		send("read_intent");
		assertEquals(1, queued());
	}

	private static Object field(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
