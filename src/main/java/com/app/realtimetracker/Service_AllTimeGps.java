/*
 * Keeps location tracking running for as long as the service lives. onCreate takes a partial wake
 * lock and, on Android O and later, goes foreground. onStartCommand then reads the
 * "custom_sbor_type" preference and picks a mode: 10 starts only LBS, 0 only GPS, 1 both. It also
 * arms a repeating read loop and an LBS refresh loop. Those loops send broadcasts to
 * serviceReceiver, which asks LocationHelper for a location; results come back through
 * onLocationUpdate, which queues protocol packets, saves history and optionally sends channel
 * messages. Fix and provider callbacks set the shared flags has_gps_fix and state_stopped, which
 * choose the notification icon, its text and the state code sent to the activity. onDestroy undoes
 * receivers, loops, locks and notifications in turn.
 */
package com.app.realtimetracker;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.app.rtt.customparams.CustomParams;
import com.app.rtt.events.Events;
import com.app.rtt.jobs.JobSendBroadcast;
import com.app.rtt.location.DataProtocol;
import com.app.rtt.location.LocationData;
import com.app.rtt.location.LocationEventListener;
import com.app.rtt.location.LocationHelper;
import com.app.rtt.protocols.ConnectionParams;
import com.app.rtt.protocols.Gl200;
import com.app.rtt.protocols.Mt60;
import com.app.rtt.protocols.ProtocolCache;
import com.app.rtt.protocols.Tk102;
import com.app.rtt.protocols.Wialon;
import com.app.rtt.sensors.LinearAcceleration;
import com.app.rtt.settings.extrimchannels.ChannelBroadcastReceiver;
import com.app.rtt.settings.extrimchannels.ChannelViewModel;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;
import com.lib.tracktools.TrackTools;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

// # Сервис постоянно не переодичности - таймер

public class Service_AllTimeGps extends Service implements LocationEventListener.OnLocationListener, Events.onEventsListener, CustomParams.onParamsListener
{
	/**
	 * Channel id for the foreground notification on Android O and later, and for the SOS error
	 * notification built in onLocationUpdate.
	 */
	String CHANNEL_ID = "Service_TimeGPS";

	/**
	 * Action of the LBS refresh broadcast. manageLbsAlarm sets it on the alarm or job it arms, and
	 * serviceReceiver listens for it.
	 */
	private static final String LBS_UPDATE_INTENT = "lbs_update_intent";

	private static final String Tag = "RTT_FullTimeGps";
	/**
	 * STATE_STOP, STATE_REPEAT and STATE_FIRST are the actions passed to manageReadAlarm and
	 * manageLbsAlarm. Only manageLbsAlarm treats STATE_FIRST differently, arming its first refresh
	 * after one unit instead of 120.
	 */
	private static final int STATE_STOP = 0;
	private static final int STATE_REPEAT = 1;
	private static final int STATE_FIRST = 2;
	/**
	 * Id of the foreground notification. On O and later update_notification posts to this same id,
	 * which replaces what the foreground notification shows. The plain, non-foreground
	 * notification uses id 100005.
	 */
	private static final int FOREGROUND_ID = 3377;
	private NotificationManager mNM;
	/**
	 * Static, so it can outlive an instance. onStartCommand assigns it only on the first start;
	 * manageReadAlarm and onTaskRemoved load it themselves when it is still null.
	 */
	private static SharedPreferences settings;
	/**
	 * Assigned only on the first start in onStartCommand, or in onDestroy when set_alarm_again
	 * needs it.
	 */
	private SharedPreferences.Editor settings_editor;
	/**
	 * Set when the GPS provider reports out of service, or when GPS is off and the alert is
	 * disabled; onGPSInService clears it. Together with has_gps_fix it chooses between the green,
	 * yellow, blue and red indicators.
	 */
	private boolean state_stopped = false;
	private boolean restart_timer = true;
	private LocationHelper locHelper;
	/**
	 * Created on the first tick in job mode and shared by the whole tick chain; STATE_STOP cancels
	 * it.
	 */
	private Timer sendTimer;
	/**
	 * The default is replaced in onStartCommand by Commons.GetSendTime. It is passed as the
	 * interval of the repeating alarm, and in job mode it counts one-second ticks.
	 */
	private int send_interval = 10000;
	/**
	 * Set by onFixAcuired. Cleared by onFixLost, onGPSOutOfService and onGPSInService.
	 */
	private boolean has_gps_fix;
	/**
	 * When it is 1, the next onLocationUpdate sends a channel message and resets it to 0. It is
	 * set by request_notification with channel 1 or 2, and by event 106.
	 */
	private int result_chanel = 0;
	/**
	 * Adds an SOS parameter and the event name "Sos" to the outgoing packets. The channel message
	 * task clears it once it finishes.
	 */
	private boolean isSOS = false;
	private String result_phone = "";
	private WifiManager.WifiLock wifiLock = null;
	/**
	 * Attached to every notification built here. onLocationUpdate sets it to null while
	 * is_buttons_blocked is true and rebuilds it otherwise.
	 */
	private Intent stopIntent;
	private PowerManager.WakeLock wakelock;
	private ConnectionParams connectionParams;

	/**
	 * Counts job-mode ticks since the last READ_INTENT broadcast; it goes back to 0 on each
	 * broadcast.
	 */
	private int sendCount = 0;

	/**
	 * Holds the last indicator shown, so update_notification can skip redundant posts. The pre-O
	 * branches record it, and a sendservice extra resets it to force the next post.
	 */
	private int notifyIcon = 0;

	private String notifyText = "";

	/**
	 * Each flag guards one unregisterReceiver call in onDestroy, because unregistering a receiver
	 * that was never registered throws.
	 */
	private boolean isServiceReceiver = false;

	private boolean isProviderReceiver = false;

	/**
	 * True when fine-location permission was missing at creation, or was found missing in a later
	 * update. Once the permission is granted and there is still no fix, onLocationUpdate
	 * re-initialises GPS mode once and clears it.
	 */
	private boolean firstPermissionFix;

	/**
	 * Set true on fix acquired or a one-time request, and false on fix lost.
	 */
	private boolean savecoordinate = false;

	/**
	 * Public action broadcast by the read alarm, by the job-mode tick chain and by the one-time
	 * request. It reads a location only while the timer preference is not selected.
	 */
	public static final String READ_INTENT = "read_intent";

	/**
	 * Wraps the base context with the app's chosen locale so getString and getText return that
	 * language. SplitCompat.install makes code and resources from dynamically delivered split
	 * modules available to the service.
	 */
	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(Commons.ContextUtils.setLocale(base));
		SplitCompat.install(this);
	}

	/**
	 * Runs once per instance, before any onStartCommand. It takes the wake lock, records the
	 * permission state and, on O and later, posts the foreground notification straight away, since
	 * the platform expects a long-running background service to be in the foreground.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		Logger.v(Tag, "Create", false);

		// Built before the first notification so that the notification already carries the stop
		// action.
		stopIntent = new Intent(this, StopService.class);
		stopIntent.setPackage(getPackageName());

		String tag = "com.app.realtimetracker:LOCK";

		// Huawei compatibility
		if ((Build.VERSION.SDK_INT == 23) &&
				(Build.MANUFACTURER.equalsIgnoreCase("Huawei")))
			tag = "LocationManagerService";

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off. Without reference
		// counting, the single release in onDestroy frees it however often acquire ran, and
		// acquire without a timeout holds it until that release.
		wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
		wakelock.setReferenceCounted(false);
		wakelock.acquire();

		// Recorded as "needs a GPS re-init later" when fine location is not yet granted;
		// onLocationUpdate consumes it.
		firstPermissionFix = !CustomTools.check_permission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);

	mNM = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

	// Callbacks from this helper reach the service through the singleton listeners registered in
	// onStartCommand, not through this constructor.
	locHelper = new LocationHelper(this);

	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
	{
		String name = getString(R.string.notification_main_service_channel);
		// Low importance keeps the persistent tracking notification silent.
		int importance = NotificationManager.IMPORTANCE_LOW;
		NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(mChannel);

		Intent start_intent = new Intent(this, Activity_RealTimeTracker.class);
		start_intent.setPackage(getPackageName());

		Notification channel_notification;

		// Yellow "waiting for GPS" when the provider is on and permission is granted; otherwise
		// blue with the ping message.
		if (locHelper.isGPSAvailable() && locHelper.isLocationPermission())
			channel_notification = CustomTools.get_chanel_notification(this, CHANNEL_ID, start_intent, R.drawable.gps_indicator_yellow, R.drawable.gps_indicator_large_yellow, getText(R.string.notification_gps_wait).toString(), "", false, true, stopIntent);
		else
			channel_notification = CustomTools.get_chanel_notification(this, CHANNEL_ID, start_intent, R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.gps_off_send_ping_message).toString(), "", false, true, stopIntent);

		startForeground(FOREGROUND_ID, channel_notification);
	}

	// Starts TimerService only when the timer preference is selected.
	startTimerService();
	}

	/**
	 * Launches TimerService when Commons.isTimerPrefSelected is true; otherwise does nothing.
	 * manageReadAlarm also calls it as the fallback when alarms are disabled.
	 */
	private void startTimerService()
	{
		if (Commons.isTimerPrefSelected(this))
		{
			Intent timerService = new Intent(this, TimerService.class);
			timerService.setPackage(getPackageName());

			CustomTools.start_service(getApplicationContext(), timerService, 1);
		}
	}

	/**
	 * Runs for every start request. The stop action, the ConnectionParams reload, the mode
	 * broadcast and the provider receiver run each time; everything after the startId check runs
	 * only for the first request this instance receives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);

		Logger.v(Tag, "Start service full time gps", true);

		Commons.initLocale(this);

		if (intent != null)
		{
			if (intent.getAction() != null)
			{
				// A "stop_service" start leaves the foreground, removes its notification and stops
				// the service; onDestroy then does all of the cleanup.
				if (intent.getAction().equals("stop_service"))
				{
					Logger.v(Tag, "Received Stop Foreground Intent", false);

					stopForeground(true);
					stopSelf();

					return START_STICKY;
				}
			}
		}

		// Reloaded on every start, so onLocationUpdate always sends to the current secondary
		// server settings.
		this.connectionParams = new ConnectionParams(getApplicationContext());

		Intent changeMode = new Intent();

		changeMode.setAction("com.app.rtt.changemode");
		// Mode 0 announces that this service's mode is active; onDestroy sends mode 3 when it
		// ends.
		changeMode.putExtra("mode", 0);
		changeMode.setPackage(getPackageName());

		sendBroadcast(changeMode);

		registerReceiver(providerReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));

		isProviderReceiver = true;

		// startId is 1 only on the first start of this instance. Later starts return here, so
		// receivers, listeners, locks and loops are set up once per instance.
		if (startId != 1)
			return START_STICKY;

		settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		settings_editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

		// Session counters are reset and live_timestamp is set. commit writes synchronously, so
		// the values are stored before any loop starts.
		settings_editor.putInt("service_session", 0);
		settings_editor.putInt("send_session", 0);
		settings_editor.putLong("live_timestamp", System.currentTimeMillis());
		settings_editor.commit();

		// dynamic init for serviceReceiver
		IntentFilter rec = new IntentFilter("coordinate_request_intent");

		rec.addAction("get_states_intent");
		rec.addAction("show_notification_intent");
		rec.addAction(Intent.ACTION_SCREEN_ON);
		rec.addAction(Intent.ACTION_SCREEN_OFF);
		rec.addAction("live_timestamp_intent");
		rec.addAction("foreground_mode_intent");
		rec.addAction(READ_INTENT);
		rec.addAction(LBS_UPDATE_INTENT);
		rec.addAction("request_notification");
		rec.addAction("com.app.realtimetracker.timer");

		// ACTION_DEVICE_IDLE_MODE_CHANGED exists only from API 23.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			rec.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);

		// RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions; system broadcasts
		// such as the screen events still arrive.
		ContextCompat.registerReceiver(this, serviceReceiver, rec, ContextCompat.RECEIVER_NOT_EXPORTED);

		isServiceReceiver = true;
		wifiLock = CustomTools.keepWiFiConnection(this);

		// Telephony and the location object are initialised before any mode-specific init uses
		// them.
		locHelper.initTelephonyManager();
		locHelper.initLocationObject();

		// From here on, location, event and parameter callbacks land in this instance.
		LocationEventListener.getInstance().setListener(this);
		Events.getInstance().setListener(this);
		CustomParams.getInstance().setListener(this);

		send_interval = Commons.GetSendTime(getApplicationContext(), settings, "10");
		// Makes sure the first manageReadAlarm call below actually arms the loop.
		restart_timer = true;

		int gps_mode = 1;

		try
		{
			// A non-numeric value keeps the default of 1 (GPS plus LBS); the parse error is only
			// logged.
			gps_mode = Integer.parseInt(settings.getString("custom_sbor_type", String.valueOf(gps_mode)));
		}
		catch (NumberFormatException e)
		{
			Logger.e(Tag, "", e, true);
		}

		// LBS-only mode arms the LBS refresh chain and not the read loop. The plain notification
		// 100005 is shown only when pref_notification is on and the service is not in foreground
		// mode.
		if (gps_mode == 10)
		{
			Logger.i(Tag, "init LBS mode", true);
			locHelper.init_lbs_mode();
			manageLbsAlarm(STATE_FIRST);

			Commons.UpdateActivity(this, 5);

			if (settings.getBoolean("pref_notification", false) && !settings.getBoolean("is_foreground", false))
			{
				Intent show_act = new Intent(this, Activity_RealTimeTracker.class);
				show_act.setPackage(getPackageName());
				CustomTools.ShowNotification(this, show_act, mNM, R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.mode_alltime).toString(), getText(R.string.notification_lbs).toString(), 100005, false, true, stopIntent);
			}
		}
		else if (gps_mode == 0)
		{
			Logger.i(Tag, "init mode only GPS", true);

			// Only-GPS mode arms the read loop even when permission is missing; in that case it
			// only logs.
			Commons.wake_up_from_idle(this, 4, settings);

			locHelper.init_gps_mode();
			locHelper.init_acceleration();

			manageReadAlarm(STATE_REPEAT);

			if (!CustomTools.check_permission(this, Manifest.permission.ACCESS_FINE_LOCATION))
			{
				Logger.i(Tag, "Not GPS prmissions. Tracker off.", true);
			}
			else
			{
				Logger.i(Tag, "GPS prmissions are correct.", true);

				if (locHelper.isGPSAvailable() && locHelper.isLocationPermission())
				{
					Commons.UpdateActivity(this, 1);

					Commons.initLocale(this);

					// Inside this branch both checks were already true, so the yellow waiting
					// notification is the one shown.
					if (locHelper.isGPSAvailable()&&locHelper.isLocationPermission())
					{
						update_notification(R.drawable.gps_indicator_yellow, R.drawable.gps_indicator_large_yellow, getText(R.string.notification_gps_wait).toString());
					}
					else
					{
						update_notification(R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.gps_off_send_ping_message).toString());
					}
				}
				else
				{
					Logger.i(Tag, "GPS provider off", true);

					// With the alert enabled (the default), the GPS-off screen opens as a new
					// task, which starting an activity from a service context requires. Otherwise
					// the service marks itself stopped and shows red with state 2.
					if (settings.getBoolean("notgps_alert", true))
					{
						Logger.i(Tag, "Open settings activity", true);

						Intent settings_activity = new Intent(getApplicationContext(), Activity_GPS_LBS_off.class);
						settings_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						settings_activity.putExtra("who", 0);
						settings_activity.setPackage(getPackageName());

						getApplicationContext().startActivity(settings_activity);
					}
					else
					{
						Logger.i(Tag, "GPS off.", true);

						Commons.initLocale(this);
						update_notification(R.drawable.gps_indicator_red, R.drawable.gps_indicator_large_red, getText(R.string.notification_gps_off).toString());
						Commons.UpdateActivity(this, 2);
						has_gps_fix = false;
						state_stopped = true;
					}
				}
			}
		}
		else if (gps_mode == 1)
		{
			Logger.i(Tag, "init mode GPS+LBS", true);

			// LBS is initialised before checking permission, so GPS plus LBS mode still gets cell
			// positions without GPS permission. Both loops are armed, and GPS is added only when
			// permission exists.
			locHelper.init_lbs_mode();

			manageReadAlarm(STATE_REPEAT);
			manageLbsAlarm(STATE_FIRST);

			if (!locHelper.isLocationPermission())
			{
				Logger.i(Tag, "Not GPS permissions.", true);
				Commons.UpdateActivity(this, 5);

				Commons.initLocale(this);
				update_notification(R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.notification_lbs).toString());
			}
			else
			{
				Commons.wake_up_from_idle(this, 4, settings);

				locHelper.init_gps_mode();
				locHelper.init_acceleration();

				if (locHelper.isGPSAvailable() && locHelper.isLocationPermission())
				{
					Logger.i(Tag, "GPS provider on.", true);

					Commons.UpdateActivity(this, 1);
					Commons.initLocale(this);
					update_notification(R.drawable.gps_indicator_yellow, R.drawable.gps_indicator_large_yellow, getText(R.string.notification_gps_wait).toString());
				}
				else
				{
					Logger.i(Tag, "GPS provider off. Init LBS", true);

					Commons.UpdateActivity(this, 5);
					Commons.initLocale(this);
					update_notification(R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.notification_lbs).toString());
				}
			}
		}
		else
		{
			// Any mode other than 0, 1 or 10 stops the service.
			Logger.i(Tag, "incorrect mode. Stop self.", true);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				stopForeground(true);
				stopSelf();
			}
			else
			{
				this.stopSelf();
			}
		}

		return START_STICKY;
	}

	/**
	 * Tears down in order: marks saving as stopped with setSaveTime(-1), stops TimerService,
	 * announces mode 3, then stops GPS, LBS and telephony. Each stop sits in its own try so that
	 * one failure does not skip the rest.
	 */
	@Override
	public void onDestroy()
	{
		Logger.v(Tag, "Destroy full time gps module", true);

		App_Application app = App_Application.getInstance();

		if (app != null)
			app.setSaveTime(-1);

		// Stop timer service
		if (Service_Manager.isServiceRunning(this, getPackageName(), "com.app.realtimetracker.TimerService"))
		{
			Intent timerService = new Intent(this, TimerService.class);
			timerService.setPackage(getPackageName());

			stopService(timerService);
		}

		Intent changeMode = new Intent();

		changeMode.setAction("com.app.rtt.changemode");
		changeMode.putExtra("mode", 3);
		changeMode.setPackage(getPackageName());

		sendBroadcast(changeMode);

		try
		{
			if (locHelper != null)
				locHelper.stopGPS();
		}
		catch (IllegalArgumentException e)
		{
			Logger.e(Tag, "", e, false);
		}
		catch (NullPointerException e)
		{
			Logger.e(Tag, "", e, false);
		}

		try
		{
			if (locHelper != null)
				locHelper.stopLBS();
		}
		catch (IllegalArgumentException e)
		{
			Logger.e(Tag, "", e, false);
		}
		catch (NullPointerException e)
		{
			Logger.e(Tag, "", e, false);
		}

		try
		{
			if (locHelper != null)
				locHelper.stopTelephony();
		}
		catch (IllegalArgumentException e)
		{
			Logger.e(Tag, "", e, false);
		}
		catch (NullPointerException e)
		{
			Logger.e(Tag, "", e, false);
		}

		try
		{
			if (isServiceReceiver)
			{
				unregisterReceiver(serviceReceiver);
				isServiceReceiver = false;
			}
		}
		catch (Exception e)
		{
			Logger.e(Tag, "", e, false);
		}

		try
		{
			if (isProviderReceiver)
			{
				unregisterReceiver(providerReceiver);
				isProviderReceiver = false;
			}
		}
		catch (Exception e)
		{
			Logger.e(Tag, "", e, false);
		}

		// Both loops are stopped before the Wi-Fi lock and notifications are released.
		manageReadAlarm(STATE_STOP);
		manageLbsAlarm(STATE_STOP);

		try
		{
			CustomTools.releaseWiFiConnection(wifiLock);
		}
		catch (NullPointerException e)
		{
			Logger.e(Tag, "", e, false);
		}

		try
		{
			if (settings.getBoolean("pref_notification", false) && mNM != null)
			{
				Logger.v(Tag, "Cancel notification", false);
				mNM.cancel(100005);
			}
		}
		catch (NullPointerException e)
		{
			Logger.e(Tag, "", e, false);
		}

		try
		{
			// Foreground is left explicitly when foreground mode was chosen, and always on O and
			// later, where onCreate entered it.
			if (settings.getBoolean("is_foreground", false) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O))
			{
				stopForeground(true);
			}
		}
		catch (NullPointerException e)
		{
			Logger.e(Tag, "", e, false);
		}

		if (LinearAcceleration.isListening())
		{
			LinearAcceleration.stopListening();
		}

		try
		{
			if (mNM != null)
			{
				Logger.v(Tag, "Cancel all notification", false);

				// Destroy notifications
				mNM.cancelAll();
				mNM = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// A pending set_alarm_again switches the stored preferences from job mode to alarm mode
		// and removes the flag. apply stores this asynchronously.
		if (settings.getBoolean("set_alarm_again", false))
		{
			if (settings_editor == null)
			{
				settings_editor = settings.edit();
			}

			if (settings_editor != null)
			{
				settings_editor.putBoolean("pref_job", false);
				settings_editor.putBoolean("pref_alarm", true);
				settings_editor.remove("set_alarm_again");
				settings_editor.apply();
			}
		}

		// Released last, so the CPU stays awake until the whole teardown has run.
		if (wakelock != null)
			wakelock.release();
	}

	/**
	 * Handles every action registered in onStartCommand, dispatching on the action string. It runs
	 * on the main thread, as do the fix callbacks that share its flags.
	 */
	BroadcastReceiver serviceReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("coordinate_request_intent"))
			{
				Logger.i(Tag, "one time request", true);
				savecoordinate = true;
				restart_timer = false;
				// The one-time read: its READ_INTENT cycle leaves the running alarm or tick armed.
				sendBroadcast(new Intent(READ_INTENT).setPackage(getPackageName()));
			}
			else if (intent.getAction().equals("get_states_intent"))
			{
				// read sbor mode
				int gps_mode = 1;

				gps_mode = Integer.parseInt(settings.getString("custom_sbor_type", String.valueOf(gps_mode)));

				if (gps_mode == 10)
				{
					Commons.UpdateActivity(Service_AllTimeGps.this, 5);
				}
				else if (gps_mode == 1 || gps_mode == 0)
				{
					if (has_gps_fix)
					{
						Commons.UpdateActivity(Service_AllTimeGps.this, 0);
					}
					else
					{
						if (state_stopped)
						{
							Commons.UpdateActivity(Service_AllTimeGps.this, 4);
						}
						else
						{
							Commons.UpdateActivity(Service_AllTimeGps.this, 1);
						}
					}
				}
			}
			else if (intent.getAction().equals("show_notification_intent"))
			{
				// Collapse sendservice notifications
				if (intent != null)
					if (intent.getExtras() != null)
						if (intent.getExtras().containsKey("sendservice"))
						{
							// A sendservice extra clears the cache, so the update_notification
							// call below posts again even when the icon and text are unchanged.
							notifyIcon = 0;
							notifyText = "";
						}

				// Clear old notification for android < O
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
				{
					// Before O, when neither a plain nor a foreground notification is wanted but
					// one was shown, both ids are cancelled and the cache is cleared.
					if (!settings.getBoolean("pref_notification", false) && !settings.getBoolean("is_foreground", false) && notifyIcon != 0)
					{
						stopForeground(true);

						if (mNM != null)
						{
							mNM.cancel(100005);

							mNM.cancel(FOREGROUND_ID);
						}

						notifyIcon = 0;
						notifyText = "";
					}
				}

				// read sbor mode
				int gps_mode = 1;

				gps_mode = Integer.parseInt(settings.getString("custom_sbor_type", String.valueOf(gps_mode)));

				// check locale
				Commons.initLocale(Service_AllTimeGps.this);

				// Chooses the indicator. Mode 10 is blue. In modes 0 and 1, a fix is green.
				// Without a fix and not stopped, it is yellow when GPS is usable, otherwise blue
				// for mode 1 and red for mode 0. When stopped, it is red.
				if (gps_mode == 10)
				{
					update_notification(R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.notification_lbs).toString());
				}
				else
				if (gps_mode == 1 || gps_mode == 0)
				{
					if (has_gps_fix)
					{
						update_notification(R.drawable.gps_indicator_green, R.drawable.gps_indicator_large_green, getText(R.string.notification_gps_read).toString());
					}
					else
					{
						if (!has_gps_fix && !state_stopped)
						{
							if (locHelper.isGPSAvailable()&&locHelper.isLocationPermission())
							{
								update_notification(R.drawable.gps_indicator_yellow, R.drawable.gps_indicator_large_yellow, getText(R.string.notification_gps_lost).toString());
							}
							else
							{
								if (gps_mode == 1)
									update_notification(R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.notification_lbs).toString());
								else
									update_notification(R.drawable.gps_indicator_red, R.drawable.gps_indicator_large_red, getText(R.string.notification_gps_off).toString());
							}
						}
						else
						{
							if (state_stopped)
								update_notification(R.drawable.gps_indicator_red, R.drawable.gps_indicator_large_red, getText(R.string.notification_gps_off).toString());
						}
					}
				}
			}
			else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				// Gps mode
				try
				{
					int gps_mode = 1;

					gps_mode = Integer.parseInt(settings.getString("custom_sbor_type", String.valueOf(gps_mode)));

					if (gps_mode == 1 || gps_mode == 10)
					{
						Logger.i(Tag, "SCREEN_OFF", true);
					}
				}catch(Exception e)
				{
					Logger.e(Tag, "Error execute for screen off event", true);
					e.printStackTrace();
				}

				// Screen off is recorded as event 111 and screen on as 110 in every mode; the log
				// line is written only in modes 1 and 10.
				Events.makeEvent(Service_AllTimeGps.this, 4, 111, "0");
			}
			else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
			{
				// read sbor mode
				int gps_mode = 1;

				gps_mode = Integer.parseInt(settings.getString("custom_sbor_type", String.valueOf(gps_mode)));

				if (gps_mode == 1 || gps_mode == 10)
				{
					Logger.i(Tag, "SCREEN_ON", true);
				}

				Events.makeEvent(Service_AllTimeGps.this, 4, 110, "0");
			}
			else if (intent.getAction().equals("live_timestamp_intent"))
			{
				Logger.i(Tag, "live timestamp", true);
				// settings_editor exists only after the first start, which also registered this
				// receiver.
				settings_editor.putLong("live_timestamp", System.currentTimeMillis());
				settings_editor.apply();
			}
			else if (intent.getAction().equals("foreground_mode_intent"))
			{
				Logger.i(Tag, "foreground mode switch state", true);

				try
				{
					// Builds the notification with nearly the same icon rules as
					// show_notification_intent, but here mode 0 without usable GPS falls back to
					// blue with the ping message rather than red. A mode outside 0, 1 and 10 keeps
					// the first notification built.
					boolean new_value = intent.getBooleanExtra("new_value", false);
					Notification foreground_notification = null;

					Intent start_intent = new Intent(Service_AllTimeGps.this, Activity_RealTimeTracker.class);
					start_intent.setPackage(getPackageName());

					if (locHelper.isGPSAvailable() && locHelper.isLocationPermission())
						foreground_notification = CustomTools.get_notification(Service_AllTimeGps.this, start_intent, R.drawable.gps_indicator_yellow, R.drawable.gps_indicator_large_yellow, getText(R.string.mode_alltime).toString(), getText(R.string.notification_gps_wait).toString(), 100005, false, true, stopIntent);
					else
						foreground_notification = CustomTools.get_notification(Service_AllTimeGps.this, start_intent, R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.mode_alltime).toString(), getText(R.string.gps_off_send_ping_message).toString(), 100005, false, true, stopIntent);

					// read sbor mode
					int gps_mode = 1;

					gps_mode = Integer.parseInt(settings.getString("custom_sbor_type", String.valueOf(gps_mode)));

					if (gps_mode == 10)
					{
						foreground_notification = CustomTools.get_notification(Service_AllTimeGps.this, start_intent, R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.mode_alltime).toString(), getText(R.string.notification_lbs).toString(), 100005, false, true, stopIntent);
					}
					else if (gps_mode == 1 || gps_mode == 0)
					{
						if (has_gps_fix)
						{
							foreground_notification = CustomTools.get_notification(Service_AllTimeGps.this, start_intent, R.drawable.gps_indicator_green, R.drawable.gps_indicator_large_green, getText(R.string.mode_alltime).toString(), getText(R.string.notification_gps_read).toString(), 100005, false, true, stopIntent);
						}
						else
						{
							if (!has_gps_fix && !state_stopped)
							{
								if (locHelper.isGPSAvailable()&&locHelper.isLocationPermission())
								{
									foreground_notification = CustomTools.get_notification(Service_AllTimeGps.this, start_intent, R.drawable.gps_indicator_yellow, R.drawable.gps_indicator_large_yellow, getText(R.string.mode_alltime).toString(), getText(R.string.notification_gps_lost).toString(), 100005, false, true, stopIntent);
								}
								else
								{
									foreground_notification = CustomTools.get_notification(Service_AllTimeGps.this, start_intent, R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.mode_alltime).toString(), getText(R.string.gps_off_send_ping_message).toString(), 100005, false, true, stopIntent);
								}
							}
							else
							{
								if (state_stopped)
									foreground_notification = CustomTools.get_notification(Service_AllTimeGps.this, start_intent, R.drawable.gps_indicator_red, R.drawable.gps_indicator_large_red, getText(R.string.mode_alltime).toString(), getText(R.string.notification_gps_off).toString(), 100005, false, true, stopIntent);
							}
						}
					}

					// Entering foreground cancels the plain id 100005 and reposts the notification
					// under FOREGROUND_ID. Leaving foreground removes it and posts the same
					// notification as plain id 100005, so exactly one copy stays visible.
					if (new_value)
					{
						// cancel default notification id
						try {
							mNM.cancel(100005);
						} catch (NullPointerException e) {
							Logger.e(Tag, "",e, false);
						}

						startForeground(FOREGROUND_ID, foreground_notification);
					}
					else
					{
						stopForeground(true);
						mNM.notify(100005, foreground_notification);
					}
				}
				catch (NullPointerException e)
				{
					Logger.e(Tag, "", e, true);
				}
			}
			else if (intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED))
			{
				Logger.i(Tag, "Idle mode changed", true);
				// Re-applies the idle-mode handling with code 4 each time the device enters or
				// leaves idle.
				Commons.wake_up_from_idle(getApplicationContext(), 4, settings);
			}
			else if (intent.getAction().equals(READ_INTENT))
			{
				// With the timer preference off, each READ_INTENT reads once and re-arms the loop.
				// With it on, TimerService drives timing through the timer action below, and
				// nothing is re-armed here.
				if (!Commons.isTimerPrefSelected(getApplicationContext()))
				{
					Logger.i(Tag, "save location for alarm", true);

					locHelper.getLocation();

					manageReadAlarm(STATE_REPEAT);
				}
			}
			else if (intent.getAction().equals("com.app.realtimetracker.timer"))
			{
				if (Commons.isTimerPrefSelected(getApplicationContext()))
				{
					Logger.i(Tag, "save location for time", true);

					locHelper.getLocation();
				}
			}
			else if (intent.getAction().equals(LBS_UPDATE_INTENT))
			{
				Logger.e(Tag, "update lbs", true);

				// Refreshes the cell position, then schedules the next refresh 120 units later, so
				// the chain keeps running until STATE_STOP.
				locHelper.startLBS(false);
				manageLbsAlarm(STATE_REPEAT);
			}
			else if (intent.getAction().equals("request_notification"))
			{
				int requested_chanel = 0;
				try
				{
					requested_chanel = intent.getIntExtra("result_chanel", 0);
				}
				catch (NullPointerException e)
				{
					Logger.e(Tag, "", e, false);
				}

				// Channels 1 and 2 both set the flag to 1; any other value leaves the previous
				// value in place.
				if (requested_chanel == 1 || requested_chanel == 2)
				{
					result_chanel = 1;
				}

				try
				{
					// The integer extra wins over the boolean one when both are present. An intent
					// with no extras throws here, and isSOS keeps its value.
					if(intent.getExtras().containsKey("sos_mode_int"))
					{
						isSOS = intent.getIntExtra("sos_mode_int", 0) == 1;
					}
					else
					{
						isSOS = intent.getBooleanExtra("sos_mode", false);
					}
				}
				catch (NullPointerException e)
				{
					Logger.e(Tag, "", e, false);
				}

				try
				{
					result_phone = intent.getStringExtra("result_phone");
				}
				catch (NullPointerException e)
				{
					Logger.e(Tag, "", e, false);
				}
			}
		}
	};

	/**
	 * Posts only when the icon or the text differs from the cached pair. Before O it updates the
	 * plain notification 100005 or restarts foreground with new content, depending on the two
	 * preferences, and does nothing when neither is set. From O on it reposts under FOREGROUND_ID,
	 * replacing the foreground notification's content.
	 */
	private void update_notification(int indicator_id, int large_indicator_id, String text)
	{
		Intent start_intent = new Intent(this, Activity_RealTimeTracker.class);
		start_intent.setPackage(getPackageName());

		// Update only if icon or text changed
		if (notifyIcon != indicator_id || !notifyText.equals(text))
		{
			Commons.initLocale(this);

			Logger.v(Tag, "Update notification. Time: " + System.currentTimeMillis(), false);

			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			{
				if (settings.getBoolean("pref_notification", false) && !settings.getBoolean("is_foreground", false))
				{
					CustomTools.ShowNotification(this, start_intent, mNM, indicator_id, large_indicator_id, getText(R.string.mode_alltime).toString(), text, 100005, false, true, stopIntent);
					notifyIcon = indicator_id;
					notifyText = text;
				} else if (settings.getBoolean("is_foreground", false))
				{
					stopForeground(true);

					Notification foreground_notification = CustomTools.get_notification(Service_AllTimeGps.this, start_intent, indicator_id, large_indicator_id, getText(R.string.mode_alltime).toString(), text, 100005, false, true, stopIntent);

					startForeground(FOREGROUND_ID, foreground_notification);

					notifyIcon = indicator_id;
					notifyText = text;
				}
			}
			else
			{
				if(mNM != null)
				{
					Notification notification = CustomTools.get_chanel_notification(this, CHANNEL_ID, start_intent, indicator_id, large_indicator_id, getText(R.string.mode_alltime).toString(), text, false, true, stopIntent);

					mNM.notify(FOREGROUND_ID, notification);
				}
			}
		}
	}

	private void manageReadAlarm(int action)
	{
		// A false restart_timer skips exactly one (re)scheduling and then turns back to true.
		// coordinate_request_intent clears it and sends its own READ_INTENT, so that extra read
		// arms no second alarm or tick. Stopping is never skipped.
		if (restart_timer || action == STATE_STOP)
		{
			Intent intent = new Intent();

			intent.setAction(READ_INTENT);
			intent.setPackage(getPackageName());

			// onDestroy can reach here before any first start of this class has loaded the
			// preferences.
			if (settings == null)
				settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			if (settings != null)
				if (action == STATE_REPEAT)
				{
					// Without job mode the read loop is a repeating alarm when
					// CustomTools.isAlarmEnabled, and TimerService otherwise.
					if (!settings.getBoolean("pref_job", false))
					{
						// start alarm
						if (CustomTools.isAlarmEnabled(getApplicationContext()))
							CustomTools.start_alarm(this, intent, Tag, 13, send_interval);
						else
							startTimerService();
					}
					else
					{
						// With pref_job set, the read loop is a chain of one-shot tasks on one
						// Timer rather than a repeating alarm. Each run schedules a single task
						// one second later, and that task calls back into this method, so
						// send_interval counts one-second ticks here.
						if (sendTimer == null)
							sendTimer = new Timer();
						// A non-positive interval becomes 10 ticks.
						if (send_interval <= 0)
							send_interval = 10;
						try
						{
							sendTimer.schedule(new TimerTask()
							{
								@Override
								public void run()
								{
									// With send_interval 10, ticks 1 to 9 each take a location
									// without sending and schedule the next tick. Tick 10
									// broadcasts READ_INTENT and resets the count to 0. That
									// handler reads and calls STATE_REPEAT, which restarts the
									// chain, so a READ_INTENT goes out about every 10 seconds.
									sendCount++;

									if (sendCount >= send_interval)
									{
										Intent intent = new Intent(READ_INTENT);
										intent.setPackage(getPackageName());

										getApplicationContext().sendBroadcast(intent);

										sendCount = 0;
									}
									else
									{
										locHelper.getLocationWithoutSend();

										manageReadAlarm(STATE_REPEAT);
									}
								}
							}, TimeUnit.SECONDS.toMillis(1));
						}
						catch (IllegalStateException e)
						{
							// A tick still running when STATE_STOP cancelled the Timer: the chain ends.
							Logger.i(Tag, "Read timer cancelled", true);
						}
					}
				}
				else if (action == STATE_STOP)
				{
					// Both loops are stopped: pref_job may have changed since the loop started.
					CustomTools.stop_alarm(this, intent, Tag);
					// Cancelling the one Timer drops the pending tick and ends its thread.
					if (sendTimer != null)
						sendTimer.cancel();
				}
		}
		else
			restart_timer = true;
	}

	/**
	 * STATE_FIRST arms the first refresh after 1 unit, and STATE_REPEAT after 120. Without
	 * pref_job the refresh is an alarm; with it, a job that broadcasts the action. The job path
	 * converts the interval from seconds and runs only on API 21 and later, where JobScheduler
	 * exists.
	 */
	private void manageLbsAlarm(int action)
	{
		Intent intent = new Intent();

		intent.setAction(LBS_UPDATE_INTENT);
		intent.setPackage(getPackageName());

		if (action == STATE_FIRST)
		{
			if (!settings.getBoolean("pref_job", false))
				CustomTools.start_alarm(this, intent, Tag, 13, 1);
			else
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					PersistableBundle bundle = new PersistableBundle();
					bundle.putString("intent", LBS_UPDATE_INTENT);

					CustomTools.start_job(this, JobSendBroadcast.class, bundle, TimeUnit.SECONDS.toMillis(1), LBS_UPDATE_INTENT);
				}
			}
		}
		else if (action == STATE_REPEAT)
		{
			int interval = 120;

			if (!settings.getBoolean("pref_job", false))
				CustomTools.start_alarm(this, intent, Tag, 13, interval);
			else
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					PersistableBundle bundle = new PersistableBundle();
					bundle.putString("intent", LBS_UPDATE_INTENT);

					CustomTools.start_job(this, JobSendBroadcast.class, bundle, TimeUnit.SECONDS.toMillis(interval), LBS_UPDATE_INTENT);
				}
			}
		}
		else if (action == STATE_STOP)
		{
			// Both are stopped: pref_job may have changed since the update was armed.
			CustomTools.stop_alarm(this, intent, Tag);
			CustomTools.stop_job(this, JobSendBroadcast.class, LBS_UPDATE_INTENT);
		}
	}

	/**
	 * Runs for every delivered location. It refreshes the permission and stop-button state, builds
	 * SOS parameters, optionally sends a channel message in the background, then either queues
	 * packets for the server or, offline, only saves history. Last it stores the last point,
	 * optionally writes it to a file, and stamps the save time.
	 */
	public void onLocationUpdate(final LocationData coord)
	{
		Logger.i(Tag, "onLocationUpdate", true);

		if (!CustomTools.check_permission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION))
		{
			Logger.v(Tag, "Location permission deactivated. Gps fixed = " + has_gps_fix, false);

			firstPermissionFix = true;
		}
		else
		{
			// The one-time GPS re-init after permission is granted, needed because GPS mode could
			// not start without it.
			if (!has_gps_fix && firstPermissionFix)
			{
				Logger.v(Tag, "Gps fixed = " + has_gps_fix, false);

				locHelper.init_gps_mode();

				firstPermissionFix = false;
			}
		}

		// Update stopIntent & buttons status
		Intent show_notification = new Intent("show_notification_intent");
		show_notification.setPackage(getPackageName());

		// While buttons are blocked, the stop action is dropped and a refresh is requested once.
		// While they are not, a new stop intent and a refresh are sent with every location.
		if (settings.getBoolean("is_buttons_blocked", false) && stopIntent != null)
		{
			stopIntent = null;

			sendBroadcast(show_notification);
		}
		else if (!settings.getBoolean("is_buttons_blocked", false))
		{
			stopIntent = new Intent(this, StopService.class);
			stopIntent.setPackage(getPackageName());

			sendBroadcast(show_notification);
		}

		String event = "Timer";

		locHelper.resetReadRequest();

		ArrayList<Wialon.Param> add_params = new ArrayList<Wialon.Param>();

		if (isSOS)
		{
			add_params.add(new Wialon.Param("SOS", "1", "1"));
			event = "Sos";
		}

		// read sbor mode
		int gps_mode = 1;

		try
		{
			gps_mode = Integer.parseInt(settings.getString("custom_sbor_type", String.valueOf(gps_mode)));
		}
		catch (NumberFormatException e)
		{
			Logger.e(Service_AllTimeGps.Tag, "", e, true);
		}

		// Only in GPS-only mode is a point of type "V" relabelled "P" before it is sent.
		if (gps_mode == 0)
		{
			if (coord.getLocationType().equalsIgnoreCase("V"))
				coord.setLocationType("P");
		}

		if (result_chanel == 1)
		{
			Logger.i(Tag, "Send SMS notification", true);

			result_chanel = 0;

			// doInBackground sends off the main thread; onPostExecute runs on the main thread and
			// may touch notifications and the shared fields.
			new AsyncTask<Void, Void, Void>()
			{
				private int results[] = null;

				@Override
				protected Void doInBackground(Void... voids)
				{
					results = ChannelViewModel.sendChannelMessage(getApplicationContext(), Tag, coord, result_phone, isSOS);

					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid)
				{
					super.onPostExecute(aVoid);

					isSOS = false;
					result_phone = "";

					if (results != null)
					{
						int success_count = 0, error_count = 0;
						String channel_name = "";
						String receive_message = "";
						boolean queue_info = false;

						int i = 0;

						// Result positions 0 to 4 map to fixed channel names. Every id other than
						// -1 counts as a success; ids -1, 0 and 1000 add no error, and 1000 marks
						// the message as queued. Any other id adds its error text and also counts
						// as an error.
						for (int id : results)
						{
							channel_name = "";

							switch (i)
							{
								case 0:
									channel_name = getString(R.string.telegram_channel);
									break;
								case 1:
									channel_name = getString(R.string.viber_channel);
									break;
								case 2:
									channel_name = getString(R.string.vkontakte);
									break;
								case 3:
									channel_name = getString(R.string.email_channel);
									break;
								case 4:
									channel_name = getString(R.string.sms_channel);
									break;
								default:
									break;
							}

							i++;

							if(id != -1) success_count++;

							if (id == -1 || id == 1000 || id == 0)
							{
								if (id == 1000) queue_info = true;

								continue;
							}

							receive_message += (channel_name + ": " + Commons.getTparamError(getApplicationContext(), id) + "\n");

							error_count++;
						}

						// Example: five results of -1 give 0 successes and 0 errors, so queue_info
						// becomes true and nothing is reported. {0, -1, 5, 1000, -1} gives 3
						// successes, 1 error and queue_info true, so the error for channel 2 is
						// reported.
						if(success_count == error_count && !queue_info)
						{
							queue_info = true;
						}

						if (error_count != 0 || !queue_info)
						{
							// A running app gets a broadcast for its activity to handle; otherwise
							// a notification with id 99999 is shown. Without queue_info, its text
							// is replaced by the queue error message.
							if (App_Application.getInstance().isAppStart())
							{
								// App was start. Use broadcast for process notification in activity
								Intent intent = new Intent("send_sos_message_error");

								intent.putExtra("message", receive_message);
								intent.putExtra("sendresult", queue_info);

								intent.setPackage(getPackageName());

								sendBroadcast(intent);
							}
							else
							{
								// App was stop. Use notification system
								String error = getString(R.string.sos_send_error) + receive_message;

								if (!queue_info)
								{
									error = getString(R.string.sos_send_queue_error);
								}

								Intent intent = new Intent(getApplicationContext(),
										ChannelBroadcastReceiver.class);

								intent.setAction("com.app.rtt.clear_queue");
								intent.setPackage(getPackageName());

								PendingIntent pIntent;

								// Android 12 and later require an explicit mutability flag on
								// every PendingIntent.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
									pIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
								else
									pIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);

								// If Android >= Oreo - other notification
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
								{
									Notification error_notification = new Notification.Builder(Service_AllTimeGps.this, CHANNEL_ID)
											.setContentText(getString(R.string.sos_notify_title))
											.setSmallIcon(R.drawable.gps_indicator_red)
											.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_sos_button))
											.setStyle(new Notification.BigTextStyle().bigText(error))
											.addAction(R.drawable.ic_action_stop, getString(R.string.menu_delete), pIntent)
											.build();

									if (mNM != null)
										mNM.notify(99999, error_notification);
								}
								else
								{
									Notification error_notification = CustomTools.get_notification(Service_AllTimeGps.this,
											intent, R.drawable.gps_indicator_red, R.drawable.ic_sos_button,
											getString(R.string.sos_notify_title),
											error,
											100005, true, false, null);

									if (mNM != null)
										mNM.notify(99999, error_notification);

									Logger.v(Tag, "Show notification to SOS mode for android < O", false);
								}
							}
						}
					}
				}
			}.execute();
		}

		if (!Commons.is_offline_mode(this, settings))
		{
			DataProtocol protocol = new DataProtocol(this, coord);

			//change depending on the protocol selected
			if (connectionParams.isSecondaryServerEnable())
			{
				if (connectionParams.getSecondaryProtocol() == 0)
				{
					Wialon wialon = new Wialon(getApplicationContext(), connectionParams.getServerName(ConnectionParams.ServerType.SECONDARY), Integer.parseInt(connectionParams.getSecondaryPort()));
					ProtocolCache.insertCaheItem(ProtocolCache.APP_DATABASE, "wialon", wialon.createDataPacket(coord, "", "", "", "", add_params));
				}

				if (connectionParams.getSecondaryProtocol() == 1)
				{
					Mt60 mt60 = new Mt60(getApplicationContext(), connectionParams.getServerName(ConnectionParams.ServerType.SECONDARY), Integer.parseInt(connectionParams.getSecondaryPort()));
					ProtocolCache.insertCaheItem(ProtocolCache.APP_DATABASE, "mt_60", mt60.createDataPacket(connectionParams.getSecondaryImei(), connectionParams.getSecondaryImei(), "S", coord, event));
				}

				if (connectionParams.getSecondaryProtocol() == 3)
				{
					Gl200 gl200 = new Gl200(getApplicationContext(), connectionParams.getServerName(ConnectionParams.ServerType.SECONDARY), Integer.parseInt(connectionParams.getSecondaryPort()));
					ProtocolCache.insertCaheItem(ProtocolCache.APP_DATABASE, "gl_200", gl200.createDataPacket(connectionParams.getSecondaryImei(), coord));
				}

				if (connectionParams.getSecondaryProtocol() == 2)
				{
					Tk102 tk102 = new Tk102(getApplicationContext(), connectionParams.getServerName(ConnectionParams.ServerType.SECONDARY), Integer.parseInt(connectionParams.getSecondaryPort()));
					ProtocolCache.insertCaheItem(ProtocolCache.APP_DATABASE, "tk_102", tk102.createDataPacket(connectionParams.getSecondaryImei(), coord, ""));
				}
			}

			boolean check_send = Commons.check_send(this, settings);

			if (locHelper != null)
				if (coord != null)
					locHelper.saveLocationHistory(coord.getLocation(), true);

			ArrayList<String> protocols_string = protocol.CreateProtocolString();

			// debug function - protocols
			for (String p : protocols_string)
			{
				Logger.v(Tag, "Protocol string: " + p, false);
			}

			// Hands the protocol strings to the sending service, then broadcasts
			// com.app.rtt.changequeue so observers refresh their queue view.
			Commons.SendCoordToServiceSend(getApplicationContext(), settings, protocols_string, 4, false, check_send, Tag);

			Intent update_intent = new Intent();
			update_intent.setAction("com.app.rtt.changequeue");
			update_intent.setPackage(getPackageName());

			sendBroadcast(update_intent);
		}
		else
		{
			Logger.i(Tag, "offline mode on", true);
			// In offline mode pending events and custom parameters are discarded instead of sent;
			// the point still goes into history.
			Events.clearEventsTable();
			CustomParams.clearParamsTable();

			if (locHelper != null)
				if (coord != null)
					locHelper.saveLocationHistory(coord.getLocation(), true);
		}

		// save last connected location
		if (coord != null)
		{
			if (coord.getLocation() != null)
			{
				settings_editor.putString("last_lat", String.valueOf(coord.getLocation().getLatitude()));
				settings_editor.putString("last_lon", String.valueOf(coord.getLocation().getLongitude()));
				settings_editor.apply();
			}
		}

		if (settings.getBoolean("pref_file_activate_write", false))
		{
			// check permission

			if (CustomTools.check_permission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				boolean is_gps_write = true;

				// A point of type "V" or "P" is written to the file only when pref_file_write_lbs
				// is on; other types are always written.
				if (coord != null)
					if (coord.getLocationType() != null)
						if (coord.getLocationType().equalsIgnoreCase("V") ||
								coord.getLocationType().equalsIgnoreCase("P"))
							if (!settings.getBoolean("pref_file_write_lbs", false))
								is_gps_write = false;

				if (is_gps_write)
				{
					Logger.i(Tag, "write to file", true);

					if (coord != null)
					{
						String coord_string = TrackTools.make_coord_string(coord.getSatellites(), coord.getLocation());

						TrackTools.write_in_file(coord_string);
					}
				}
				else
					Logger.i(Tag, "Write LBS data off", true);
			}
		}

		App_Application app = App_Application.getInstance();

		if(app != null)
			app.setSaveTime(System.currentTimeMillis());
	}

	/**
	 * Event 116 is recorded on every call, but the state change runs only on the transition from
	 * fix to no fix. In mode 1 it stamps fix_lost_timestamp and re-arms the LBS refresh at the 120
	 * interval, so cell positions cover the gap.
	 */
	public void onFixLost()
	{
		Events.makeEvent(this, 4, 116, "0");

		if (has_gps_fix)
		{
			has_gps_fix = false;

			Logger.e(Tag, "Fix Lost (expired)", true);

			Commons.UpdateActivity(this, 1);
			Commons.initLocale(this);

			if (locHelper.isGPSAvailable()&&locHelper.isLocationPermission())
			{
				update_notification(R.drawable.gps_indicator_yellow, R.drawable.gps_indicator_large_yellow, getText(R.string.notification_gps_lost).toString());
			}
			else
			{
				update_notification(R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.gps_off_send_ping_message).toString());
			}

			savecoordinate = false;

			// read sbor mode
			int gps_mode = 1;

			try
			{
				gps_mode = Integer.parseInt(settings.getString("custom_sbor_type", String.valueOf(gps_mode)));
			}
			catch (NumberFormatException e)
			{
				Logger.v(Tag, "Error of get sbor type value. Set default = 1", true);
			}

			if (gps_mode == 1)
			{
				settings_editor.putLong("fix_lost_timestamp", System.currentTimeMillis());
				settings_editor.commit();

				manageLbsAlarm(STATE_REPEAT);
			}
		}
	}

	/**
	 * Event 117 is recorded on every call; the rest runs only on the transition to a fix. In mode
	 * 1 both the LBS refresh loop and LBS itself stop while GPS has a fix.
	 */
	public void onFixAcuired()
	{
		Events.makeEvent(this, 4, 117, "0");

		if (!has_gps_fix)
		{
			Logger.e(Tag, "Fix Acquired", true);

			has_gps_fix = true;

			savecoordinate = true;

			Commons.UpdateActivity(this, 0);
			Commons.initLocale(this);
			update_notification(R.drawable.gps_indicator_green, R.drawable.gps_indicator_large_green, getText(R.string.notification_gps_read).toString());

			// read sbor mode
			int gps_mode = 1;

			try
			{
				gps_mode = Integer.parseInt(settings.getString("custom_sbor_type", String.valueOf(gps_mode)));
			}
			catch (NumberFormatException e)
			{
				Logger.v(Tag, "Error of get sbor type value. Set default = 1", true);
			}

			if (gps_mode == 1)
			{
				manageLbsAlarm(STATE_STOP);

				locHelper.stopLBS();
			}
		}
	}

	/**
	 * Records event 114, shows red, and marks the service stopped with state 2 until
	 * onGPSInService.
	 */
	public void onGPSOutOfService()
	{
		Logger.e(Tag, "Event Stopped", true);

		Events.makeEvent(Service_AllTimeGps.this, 4, 114, "0");

		Commons.initLocale(this);
		update_notification(R.drawable.gps_indicator_red, R.drawable.gps_indicator_large_red, getText(R.string.notification_gps_off).toString());

		has_gps_fix = false;
		state_stopped = true;

		Commons.UpdateActivity(Service_AllTimeGps.this, 2);
	}

	/**
	 * Records event 115 and returns to the waiting state (state 1) without a fix; the notification
	 * is yellow when GPS is usable and blue otherwise.
	 */
	public void onGPSInService()
	{
		Events.makeEvent(this, 4, 115, "0");
		Commons.initLocale(this);

		if(locHelper.isGPSAvailable()&&locHelper.isLocationPermission())
		{
			update_notification(R.drawable.gps_indicator_yellow, R.drawable.gps_indicator_large_yellow, getText(R.string.notification_gps_lost).toString());
		}
		else
		{
			update_notification(R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.gps_off_send_ping_message).toString());
		}

		Commons.UpdateActivity(Service_AllTimeGps.this, 1);

		has_gps_fix = false;
		state_stopped = false;
	}

	public void eventNotification(int event_id)
	{
		// Event 106 makes the next location update send an SOS channel message; event 101 stores
		// stopevent. Every event requests a location so it is sent with a fresh point.
		if (event_id == 106)
		{
			result_chanel = 1;

			isSOS = true;
		}

		if (event_id == 101)
			settings_editor.putBoolean("stopevent", true).apply();

		locHelper.getLocation();
	}

	public void paramNotification()
	{
		// A changed custom parameter also requests a fresh location so it goes out with the next
		// packet.
		locHelper.getLocation();
	}

	BroadcastReceiver providerReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only logs the new location state; tracking itself reacts through the LocationHelper
			// callbacks.
			if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION))
			{
				Logger.v(Tag, "Location provider turn state: " + Service_AllTimeGps.isLocationEnabled(context), false);
			}
		}
	};

	public static boolean isLocationEnabled(Context context)
	{
		// From API 19 on, any LOCATION_MODE other than off counts as enabled, and a missing
		// setting counts as disabled. Before that, a non-empty list of allowed providers counts as
		// enabled.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
		{
			// This is a new method provided in API 19
			int locationMode = 0;

			try {
				locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
				return false;
			}

			return locationMode != Settings.Secure.LOCATION_MODE_OFF;

		}
		else
		{
			// This is Deprecated in API 19
			String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return !TextUtils.isEmpty(locationProviders);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Started-only service; binding is not supported.
		return null;
	}

	@Override
	public void onNotication(int event)
	{

	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		// Runs when the app's task is removed. The tracker is stopped and then started again with
		// event parameter "6", so tracking continues without the task.
		Logger.i(Tag, "onTaskRemoved", false);

		// Stop the tracker and start it again
        Commons.StopTracker(this, true, Tag, "0");

		StartSettings start = new StartSettings(this, Tag);
		start.setEventParam("6");

		if (settings == null)
			settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		Commons.startTracker(settings, start);
	}

	@Override
	public void onTrimMemory(int level)
	{
		// Only logs the level; no memory is freed.
		Logger.i(Tag, "Memory usage level - " + level, true);
	}
}
