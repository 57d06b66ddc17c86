/*
 * Drives Service_AllTimeGps the way a user and the system would. startStop() presses the main
 * screen button, and service() builds the tracker from the intent the app started. Fixes come from
 * the shadow LocationManager, while tick() advances the main looper clock so timed work runs.
 * Every state the tracker broadcasts is collected in states. Notification text, scheduled alarm
 * actions, wake and Wi-Fi locks, and the coords_queue and events tables are read to check each
 * path. next() consumes the shadow's started and stopped queues, so each intent is matched once.
 */
package com.app.realtimetracker;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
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

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.app.rtt.events.Events;
import com.app.rtt.jobs.JobSendBroadcast;
import com.app.rtt.settings.SettingsActivity;
import com.app.rtt.settings.adaptive.AdaptiveDao;
import com.app.sqlwrapper.SQL_DataBaseWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Service_AllTimeGps started by the main screen's Start, driven through the shadow LocationManager, broadcasts, alarms, jobs, TimerService (issues 3, 13). */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest
{
	private Application app;
	private SharedPreferences prefs;
	private LocationManager lm;
	/**
	 * Every state value broadcast since the last start(), in order; -1 marks a broadcast without
	 * the extra.
	 */
	private final List<Integer> states = new ArrayList<>();
	/**
	 * Fix time in ms, raised by 2000 per fix so each fix is newer than the last.
	 */
	private long fixTime = 1000;
	/**
	 * Set only by the test that opens SettingsActivity; click() needs it.
	 */
	private SettingsActivity settings;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Every test collects with pref_sbor_type "1" unless it removes the key.
		prefs.edit().putString("pref_sbor_type", "1").commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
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

	/** Presses Start (or Stop) on the main screen. */
	private void startStop()
	{
		// A new main screen is built on each call; the same button serves for both Start and Stop.
		Robolectric.buildActivity(Activity_RealTimeTracker.class).setup().get().findViewById(R.id.core_start_stop).performClick();
	}

	/** Starts the tracker in collection mode (null: the default). */
	private ServiceController<Service_AllTimeGps> start(String mode)
	{
		// putString with null removes the key, so null leaves the default mode. States are cleared
		// so lastState() sees only this start.
		prefs.edit().putString("custom_sbor_type", mode).commit();
		states.clear();
		startStop();
		return service();
	}

	private void stop(ServiceController<Service_AllTimeGps> c)
	{
		startStop();
		c.destroy();
	}

	/** Runs the tracker service that the app started, as the system would. */
	private ServiceController<Service_AllTimeGps> service()
	{
		// Runs the tracker from the next queued Service_AllTimeGps start with startId 1, then
		// idles so its start work finishes.
		ServiceController<Service_AllTimeGps> c = Robolectric.buildService(Service_AllTimeGps.class, next(Service_AllTimeGps.class, false)).create().startCommand(0, 1);
		idle();
		return c;
	}

	private Intent next(Class<?> cls, boolean stopped)
	{
		Intent i;
		// Skips intents for other classes; the caller must know a matching intent is queued,
		// because an empty queue gives null here.
		do
			i = stopped ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService();
		while (!cls.getName().equals(i.getComponent().getClassName()));
		return i;
	}

	private void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tick(int seconds)
	{
		// Advances the looper clock by the given seconds and runs every message that falls due in
		// that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private void send(String action)
	{
		app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
		idle();
	}

	/** A tick of TimerService, the read loop while exact alarms are not allowed. */
	private void read()
	{
		send("com.app.realtimetracker.timer");
	}

	private void fix(String provider, double lat)
	{
		// Each fix comes two seconds of looper time after the previous step, and its time is 2000
		// ms later.
		tick(2);
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(37.5);
		l.setTime(fixTime += 2000);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		idle();
	}

	private void click(String key)
	{
		((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content)).findPreference(key).performClick();
		idle();
	}

	private int lastState()
	{
		// Throws if no state has been broadcast since start().
		return states.get(states.size() - 1);
	}

	private String notice()
	{
		return notice(3377);
	}

	private String notice(int id)
	{
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
		// Text of the notification with that id; it fails if the notification is not posted.
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private static String q(String sql)
	{
		// Returns the first column of the first row as a string; used for counts and group_concat
		// results.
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

	private long alarmAt()
	{
		return shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().getTriggerAtMs();
	}

	private int wifiLocks()
	{
		return shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount();
	}

	@Test
	public void startsInEachCollectionModeAndReadsWithoutExactAlarms()
	{
		ServiceController<Service_AllTimeGps> c = start(null);
		assertEquals(1, lastState());
		assertEquals(app.getString(R.string.notification_gps_wait), notice());
		// Without exact alarms only the LBS alarm is scheduled, and no read alarm.
		assertEquals(List.of("lbs_update_intent"), alarms());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(1, wifiLocks());

		// without exact alarms TimerService drives the reads
		ServiceController<TimerService> timer = Robolectric.buildService(TimerService.class, next(TimerService.class, false)).create().startCommand(0, 1);
		fix(GPS_PROVIDER, 55.5);
		int before = queued();
		tick(9);
		// Nine seconds of ticks after a fix add exactly one queued packet.
		assertEquals(before + 1, queued());

		// the fix lost, LBS asks the network provider again
		tick(31);
		// After 31 s with no new fix, the state goes back to 1.
		assertEquals(1, lastState());
		fix(NETWORK_PROVIDER, 48.25);
		send("lbs_update_intent");
		// last_lat is stored as the string form of the latitude.
		assertEquals("48.25", prefs.getString("last_lat", ""));
		timer.destroy();
		stop(c);

		c = start("0");
		assertEquals(1, lastState());
		// Mode "0" registers exactly one GPS listener.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(GPS_PROVIDER).size());
		stop(c);

		c = start("10");
		// Mode "10" starts in state 5 and keeps only the LBS alarm.
		assertEquals(5, lastState());
		assertEquals(List.of("lbs_update_intent"), alarms());
		fix(NETWORK_PROVIDER, 48.5);
		send("lbs_update_intent");
		assertEquals("48.5", prefs.getString("last_lat", ""));
		stop(c);

		c = start("7");
		// Mode "7" makes the service stop itself.
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		stop(c);
		start("abc");
		// The unknown mode "abc" starts like the default, in state 1.
		assertEquals(1, lastState());
	}

	@Test
	public void gpsOnAndOffAtStartAndInService()
	{
		shadowOf(lm).setProviderEnabled(GPS_PROVIDER, false);
		ServiceController<Service_AllTimeGps> c = start(null);
		// With GPS off, the default mode broadcasts only state 5, shows the LBS notice and writes
		// no event row.
		assertEquals(List.of(5), states);
		assertEquals(app.getString(R.string.notification_lbs), notice());
		assertEquals("0", q("select count(*) from events"));
		stop(c);

		stop(start("0"));
		Intent alert = shadowOf(app).getNextStartedActivity();
		// Mode "0" with GPS off opens Activity_GPS_LBS_off with who=0.
		assertEquals(Activity_GPS_LBS_off.class.getName(), alert.getComponent().getClassName());
		assertEquals(0, alert.getIntExtra("who", -1));

		prefs.edit().putBoolean("notgps_alert", false).commit();
		c = start("0");
		// With notgps_alert false, no alert activity starts; state 2 and the gps_off notice follow
		// instead.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(2, lastState());
		assertEquals(app.getString(R.string.notification_gps_off), notice());
		stop(c);

		shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
		start("0");
		fix(GPS_PROVIDER, 55.5);
		// The first GPS fix moves the state to 0 with the read notice.
		assertEquals(0, lastState());
		assertEquals(app.getString(R.string.notification_gps_read), notice());

		shadowOf(lm).setProviderEnabled(GPS_PROVIDER, false);
		idle();
		// Turning the provider off gives state 2, and turning it on again gives 1 until the next
		// fix.
		assertEquals(2, lastState());
		assertEquals(app.getString(R.string.notification_gps_off), notice());
		shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
		idle();
		assertEquals(1, lastState());
		fix(GPS_PROVIDER, 56);
		assertEquals(0, lastState());
		assertEquals("56.0", prefs.getString("last_lat", ""));

		tick(31);
		read();
		assertEquals(1, lastState());
		assertEquals(app.getString(R.string.notification_gps_lost), notice());
		// (?s) lets . match across rows; events 117, 114 and 115 must appear in the queue in that
		// order.
		assertTrue(q("select group_concat(coord_string) from coords_queue").matches("(?s).*event:1:117.*event:1:114.*event:1:115.*"));
		// Only event 116 is left in the events table.
		assertEquals("116", q("select group_concat(code) from events"));
	}

	@Test
	public void trayStopActionFollowsTheSetting()
	{
		start("1");
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// No tray action is shown until stop_btn_notification is set and the notice is rebuilt.
		assertNull(shadowOf(nm).getNotification(3377).actions);
		prefs.edit().putBoolean("stop_btn_notification", true).commit();
		send("show_notification_intent");
		assertEquals(app.getString(R.string.tools_stop), shadowOf(nm).getNotification(3377).actions[0].title.toString());
	}

	@Test
	public void broadcastCommandsAndEvents()
	{
		start("0");
		fix(GPS_PROVIDER, 55.5);
		read();
		// One fix and one read leave two queued rows.
		assertEquals(2, queued());

		send(Intent.ACTION_SCREEN_OFF);
		send(Intent.ACTION_SCREEN_ON);
		String packets = q("select group_concat(coord_string, '|') from coords_queue");
		// Screen off queues event 111, and screen on queues event 110.
		assertTrue(packets.contains("event:1:111") && packets.contains("event:1:110"));

		prefs.edit().putLong("live_timestamp", 0).commit();
		send("live_timestamp_intent");
		// The live_timestamp broadcast writes a positive timestamp over the 0.
		assertTrue(prefs.getLong("live_timestamp", 0) > 0);

		send("get_states_intent");
		// get_states_intent rebroadcasts the current state, 0 while reading.
		assertEquals(0, lastState());

		app.sendBroadcast(new Intent("foreground_mode_intent").setPackage(app.getPackageName()).putExtra("new_value", false));
		idle();
		// With foreground mode off, the read notice is posted under id 100005.
		assertEquals(app.getString(R.string.notification_gps_read), notice(100005));

		int before = queued();
		Events.makeEvent(app, 4, 101, "0");
		// Event 101 sets the stopevent flag.
		assertTrue(prefs.getBoolean("stopevent", false));
		Events.makeEvent(app, 4, 106, "0");
		idle();
		// Events 101 and 106 add two queued packets, one carrying SOS:1:1, and leave the events
		// table empty.
		assertEquals(before + 2, queued());
		assertTrue(q("select group_concat(coord_string, '|') from coords_queue").contains("SOS:1:1"));
		assertEquals("0", q("select count(*) from events"));
	}

	@Test
	public void stopPaths()
	{
		// A start with action stop_service makes the service stop itself at once.
		assertTrue(shadowOf(Robolectric.buildService(Service_AllTimeGps.class, new Intent("stop_service")).create().startCommand(0, 1).get()).isStoppedBySelf());

		Robolectric.buildService(StopService.class).create().startCommand(0, 1);
		idle();
		// StopService stops the tracker, resets Service_start_type to 0 and broadcasts state 4.
		assertNotNull(next(Service_AllTimeGps.class, true));
		assertEquals(0, prefs.getInt("Service_start_type", -1));
		assertEquals(4, lastState());

		ServiceController<Service_AllTimeGps> c = start("1");
		// Removing the task stops the tracker and starts it again, keeping start type 4.
		c.get().onTaskRemoved(null);
		assertNotNull(next(Service_AllTimeGps.class, true));
		assertNotNull(next(Service_AllTimeGps.class, false));
		assertEquals(4, prefs.getInt("Service_start_type", -1));

		// Destroy cancels the alarms, removes the location listeners, and releases the wake lock,
		// the Wi-Fi lock and every notification.
		c.destroy();
		assertTrue(alarms().isEmpty());
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(0, wifiLocks());
		assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
	}

	@Test
	public void jobModeReadsThroughOneTimerChain() throws Exception
	{
		// Job mode with a 2 s send interval; the tracker schedules a job instead of alarms.
		prefs.edit().putBoolean("pref_job", true).putString("send_interval_custom", "2").commit();
		ServiceController<Service_AllTimeGps> c = start(null);
		JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
		fix(NETWORK_PROVIDER, 48.25);
		// onStartJob is called by hand with the pending job's id and extras, as the scheduler
		// would call it, and must make the network fix read.
		Robolectric.buildService(JobSendBroadcast.class).create().get()
				.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
		idle();
		assertEquals("48.25", prefs.getString("last_lat", ""));

		fix(GPS_PROVIDER, 55.5);
		int before = queued();
		// A device-idle change starts the one-second timer chain.
		send(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
		Thread.sleep(3500); // the chain broadcasts read_intent on its second one-second tick
		idle();
		assertEquals(before + 1, queued());
		c.destroy();
	}

	@Test
	public void settingsSwitchesLeaveOnlyTheNewLoop() throws Exception
	{
		ShadowAlarmManager.setCanScheduleExactAlarms(true); // the user allowed exact alarms
		ServiceController<Service_AllTimeGps> c = start(null);
		fix(GPS_PROVIDER, 55.5);
		int before = queued();
		send("read_intent");
		send(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
		// Both the read broadcast and the idle-mode change queue a packet.
		assertEquals(before + 2, queued());
		assertEquals(List.of("read_intent"), alarms());
		long armed = alarmAt();
		send("coordinate_request_intent"); // a one-time read that leaves the schedule armed
		assertEquals(before + 3, queued());
		tick(2);
		send("read_intent");
		// A scheduled read re-arms the alarm later than before, while coordinate_request_intent
		// left it unchanged.
		assertTrue(alarmAt() > armed);

		// Opens settings section 14, which holds the loop switches clicked below.
		settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class).putExtra("mode", 14)).setup().get();
		click("pref_job");
		// button1 is the dialog's positive button, which confirms the switch.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		c.destroy();
		// Once the tracker is destroyed after leaving alarm mode, no alarm is left.
		assertTrue(alarms().isEmpty());

		tick(10); // a settings change starts the tracker 10 s after it stopped it
		// service() picks up the restart the settings change queued.
		c = service();
		click("pref_alarm");
		c.destroy();
		Thread.sleep(1500); // a tick of a Timer chain left running would arm the read alarm
		assertTrue(alarms().isEmpty());
		assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());

		tick(10);
		c = service();
		click("pref_timer_mode");
		c.destroy();
		tick(10);
		c = service();
		// Reports TimerService as running, so leaving timer mode must stop it; the list is emptied
		// afterwards.
		ActivityManager.RunningServiceInfo timer = new ActivityManager.RunningServiceInfo();
		timer.service = next(TimerService.class, false).getComponent();
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(timer));
		click("pref_timer_mode");
		c.destroy();
		assertNotNull(next(TimerService.class, true));
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of());
	}

	@Test
	public void adaptivePresetsLoadWholeAndFilterTheReads() throws Exception
	{
		// Removes the pref_sbor_type set in setUp.
		prefs.edit().remove("pref_sbor_type").commit();
		AdaptiveDao dao = App_Application.getInstance().getAdaptiveDatabase().adaptiveDao();
		Set<Integer> seen = new HashSet<>();
		// Spins reading the preset count and stops once 4 has been seen and a count repeats.
		// Seeing only 0 and 4 shows the presets appear whole, never part-loaded.
		Thread reader = new Thread(() -> {
			while (seen.add(dao.getAll().size()) || !seen.contains(4))
				;
		});
		reader.start();
		reader.join(10000);
		assertTrue(seen.toString(), seen.contains(4) && Set.of(0, 4).containsAll(seen));

		start("0");
		// Retries up to 100 fixes at latitudes 55.5, 55.5001 and so on until the first packet is
		// queued.
		for (int i = 0; i < 100 && queued() == 0; i++)
		{
			Thread.sleep(20);
			fix(GPS_PROVIDER, 55.5 + i / 1e4);
			read();
		}
		int before = queued();
		assertTrue(before > 0);
		fix(GPS_PROVIDER, 56);
		read();
		// A new position, 56, queues one packet, while repeating the same position queues none.
		assertEquals(before + 1, queued());
		fix(GPS_PROVIDER, 56);
		read();
		assertEquals(before + 1, queued());
	}
}
