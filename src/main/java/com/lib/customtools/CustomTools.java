package com.lib.customtools;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.R;
import com.lib.logger.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers of the app: permissions, notifications, services, Wi-Fi lock, alarms, jobs, toasts,
 * the app-folder dialog and the network check.
 */
public final class CustomTools
{
	private static final String Tag = "CustomTools";
	/** Channel of the tracker notifications (the same id the tracker service creates). */
	public static final String MAIN_CHANNEL = "Service_TimeGPS";
	/** Request code of the last start_alarm per intent action, so stop_alarm cancels the same PendingIntent. */
	private static final Map<String, Integer> alarmCodes = new HashMap<>();

	private CustomTools() {}

	/** True when the permission is granted; a null context answers false. */
	public static boolean check_permission(Context context, String permission)
	{
		return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** Builds a notification on the given channel (created when missing). */
	public static Notification get_chanel_notification(Context context, String channelId, Intent contentIntent, int smallIcon, int largeIcon,
			String title, String text, boolean autoCancel, boolean ongoing, Intent stopIntent)
	{
		return build(context, channelId, contentIntent, smallIcon, largeIcon, title, text, autoCancel, ongoing, stopIntent);
	}

	/** Builds a notification; below O without channel, on O+ on the main channel so that it can be posted. */
	public static Notification get_notification(Context context, Intent contentIntent, int smallIcon, int largeIcon, String title, String text,
			int notificationId, boolean autoCancel, boolean ongoing, Intent stopIntent)
	{
		return build(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? MAIN_CHANNEL : null, contentIntent, smallIcon, largeIcon,
				title, text, autoCancel, ongoing, stopIntent);
	}

	/** Builds and posts a notification under notificationId. */
	public static void ShowNotification(Context context, Intent contentIntent, NotificationManager manager, int smallIcon, int largeIcon,
			String title, String text, int notificationId, boolean autoCancel, boolean ongoing, Intent stopIntent)
	{
		Notification notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? get_chanel_notification(context, MAIN_CHANNEL, contentIntent, smallIcon, largeIcon, title, text, autoCancel, ongoing, stopIntent)
				: get_notification(context, contentIntent, smallIcon, largeIcon, title, text, notificationId, autoCancel, ongoing, stopIntent);
		if (manager == null)
			manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(notificationId, notification);
	}

	private static Notification build(Context context, String channelId, Intent contentIntent, int smallIcon, int largeIcon,
			String title, String text, boolean autoCancel, boolean ongoing, Intent stopIntent)
	{
		Notification.Builder builder;
		if (channelId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm.getNotificationChannel(channelId) == null)
				nm.createNotificationChannel(new NotificationChannel(channelId,
						context.getString(R.string.notification_main_service_channel), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, channelId);
		}
		else
			builder = new Notification.Builder(context);
		builder.setSmallIcon(smallIcon)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
				.setContentTitle(title)
				.setContentText(text)
				.setAutoCancel(autoCancel)
				.setOngoing(ongoing);
		if (contentIntent != null)
			builder.setContentIntent(PendingIntent.getActivity(context, 0, contentIntent,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		if (stopIntent != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("stop_btn_notification", false))
			builder.addAction(R.drawable.ic_action_stop, context.getString(R.string.tools_stop),
					PendingIntent.getService(context, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return builder.build();
	}

	/** startType 1 starts a plain service, any other value a foreground service. */
	public static void start_service(Context context, Intent intent, int startType)
	{
		if (startType == 1)
			context.startService(intent);
		else
			ContextCompat.startForegroundService(context, intent);
	}

	/** Takes a non reference-counted high-performance Wi-Fi lock and returns it. */
	public static WifiManager.WifiLock keepWiFiConnection(Context context)
	{
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "RTT:WiFi");
		lock.setReferenceCounted(false);
		lock.acquire();
		return lock;
	}

	/** Releases the lock when held; a null lock throws NullPointerException. */
	public static void releaseWiFiConnection(WifiManager.WifiLock lock)
	{
		if (lock.isHeld())
			lock.release();
	}

	/** Whether exact alarms may be scheduled (always true below API 31). */
	public static boolean isAlarmEnabled(Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			return ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
		return true;
	}

	/** Schedules the broadcast in seconds from now, exact when allowed, while idle in any case. */
	public static void start_alarm(Context context, Intent intent, String tag, int requestCode, int seconds)
	{
		synchronized (alarmCodes)
		{
			alarmCodes.put(String.valueOf(intent.getAction()), requestCode);
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		long at = System.currentTimeMillis() + seconds * 1000L;
		if (isAlarmEnabled(context))
			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
		else
			am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
		Logger.v(tag, "Alarm set in " + seconds + " s", false);
	}

	/** Cancels the alarm start_alarm set for this intent. */
	public static void stop_alarm(Context context, Intent intent, String tag)
	{
		Integer code;
		synchronized (alarmCodes)
		{
			code = alarmCodes.get(String.valueOf(intent.getAction()));
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(PendingIntent.getBroadcast(context, code == null ? 13 : code, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		Logger.v(tag, "Alarm stopped", false);
	}

	/** Schedules the job service once after delayMillis (job id = tag.hashCode()). */
	public static void start_job(Context context, Class<?> jobService, PersistableBundle extras, long delayMillis, String tag)
	{
		JobInfo job = new JobInfo.Builder(tag.hashCode(), new ComponentName(context, jobService))
				.setMinimumLatency(delayMillis)
				.setOverrideDeadline(delayMillis + 1000)
				.setExtras(extras)
				.build();
		((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
	}

	/** Cancels the job start_job scheduled under tag. */
	public static void stop_job(Context context, Class<?> jobService, String tag)
	{
		((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(tag.hashCode());
	}

	/** Long toast; nothing when the context is null. */
	public static void ShowToast(Context context, String text)
	{
		if (context != null)
			Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/** Recreates the activity when there is one. */
	public static void recreateActivityCompat(Activity activity)
	{
		if (activity != null)
			activity.recreate();
	}

	/**
	 * On the storage-access API, while no folder tree is saved under prefKey, asks the user to pick the app
	 * folder and returns true (the caller's action is deferred); otherwise returns false.
	 */
	public static boolean setAppFoldersDialog(Activity activity, String prefKey, String message, int themeRes, int colorRes, Uri initialUri,
			ActivityResultLauncher<Intent> launcher, DialogInterface.OnClickListener onCancel)
	{
		if (!FileUtils.isNewApiRequired()
				|| !PreferenceManager.getDefaultSharedPreferences(activity).getString(prefKey, "").isEmpty())
			return false;
		AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, themeRes))
				.setMessage(message)
				.setPositiveButton(R.string.ok, (d, w) -> {
					if (initialUri != null)
						FileUtils.openStorageFolder(activity, initialUri, launcher);
					else
						FileUtils.openStorageFolder(activity, launcher);
				})
				.setNegativeButton(R.string.cancel, onCancel)
				.create();
		dialog.show();
		if (dialog.getWindow() != null)
			dialog.getWindow().setBackgroundDrawableResource(colorRes);
		return true;
	}

	/** Starts a service as foreground service (O+), plain below. */
	public static void startForegroundService(Context context, Intent intent)
	{
		ContextCompat.startForegroundService(context, intent);
	}

	/** Whether the active network is connected. */
	public static boolean haveNetworkConnection(Context context, String tag)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		boolean connected = info != null && info.isConnected();
		Logger.i(tag, "Network connection: " + connected, true);
		return connected;
	}
}
