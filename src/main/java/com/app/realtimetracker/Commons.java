package com.app.realtimetracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Window;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Static helpers shared by the tracker service, the screens and the settings: tracker start/stop,
 * state broadcasts, send-time rules, queueing packets for Service_Send, locale, policy, pincode
 * flags and small dialogs.
 */
public final class Commons
{
	private static final String Tag = "Commons";

	private Commons() {}

	private static SharedPreferences prefs(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static int parseInt(String value, int def)
	{
		try
		{
			return Integer.parseInt(value == null ? "" : value.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	/** Wraps contexts with the locale chosen in pref "language". */
	public static class ContextUtils
	{
		/** The base context with the app locale, or base itself when no language is set. */
		public static Context setLocale(Context base)
		{
			String lang = prefs(base).getString("language", "");
			if (lang == null || lang.isEmpty())
				return base;
			Configuration config = new Configuration(base.getResources().getConfiguration());
			config.setLocale(Locale.forLanguageTag(lang));
			return base.createConfigurationContext(config);
		}
	}

	/**
	 * Flags of the pincode pref "apppass" (4 digits + flag chars): index 5 '1' denies settings
	 * export, index 7 '1' denies the monitoring link.
	 */
	public static class PincodeParams
	{
		private final String pass;

		public PincodeParams(Context context)
		{
			String p = prefs(context).getString("apppass", "0");
			pass = p == null ? "0" : p;
		}

		private boolean flag(int index)
		{
			return pass.length() > index && pass.charAt(index) == '1';
		}

		public boolean isSettingsDeny()
		{
			return flag(5);
		}

		public int getLinkDeny()
		{
			return flag(7) ? 1 : 0;
		}
	}

	/** Applies the pref "language" locale to the context's resources. */
	@SuppressWarnings("deprecation")
	public static void initLocale(Context context)
	{
		String lang = prefs(context).getString("language", "");
		if (lang == null || lang.isEmpty())
			return;
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		config.setLocale(Locale.forLanguageTag(lang));
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/**
	 * Whether the timer loop (TimerService and "com.app.realtimetracker.timer") drives the reads: in
	 * timer mode, and in alarm mode (no pref_job) while exact alarms are not allowed.
	 */
	public static boolean isTimerPrefSelected(Context context)
	{
		SharedPreferences p = prefs(context);
		return p.getBoolean("pref_timer_mode", false) || (!p.getBoolean("pref_job", false) && !CustomTools.isAlarmEnabled(context));
	}

	/** Broadcasts the tracker state (0 fix, 1 waiting, 2 GPS off, 4 stopped, 5 LBS) to the main screen. */
	public static void UpdateActivity(Context context, int state)
	{
		Intent intent = new Intent("com.app.rtt.updatestate");
		intent.putExtra("state", state);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/** Send interval in seconds from send_interval_custom; defaultValue when not a number; at least 1. */
	public static int GetSendTime(Context context, SharedPreferences prefs, String defaultValue)
	{
		int def = parseInt(defaultValue, 10);
		return Math.max(1, parseInt(prefs.getString("send_interval_custom", defaultValue), def));
	}

	/** The minimum send time, which is the collect interval (0 when not a number). */
	public static int GetMinSendTime(String sendTime, String collectInterval)
	{
		return parseInt(collectInterval, 0);
	}

	/** The minimum (collect interval) when sendTime is below it, else 0. */
	public static int GetMinSendTime(String sendTime, int type, SharedPreferences prefs)
	{
		int min = GetMinSendTime(sendTime, prefs.getString("send_interval_custom", "1"));
		return parseInt(sendTime, 0) < min ? min : 0;
	}

	/**
	 * Out of idle mode the tracker is asked to read at once ("read_intent"). With pref_job the read
	 * chain goes on by itself, and a read_intent would start a second chain beside it.
	 */
	public static void wake_up_from_idle(Context context, int trackerType, SharedPreferences prefs)
	{
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (prefs.getBoolean("pref_job", false))
			Logger.i(Tag, "Job read chain goes on (tracker " + trackerType + ")", true);
		else if (pm != null && !pm.isDeviceIdleMode())
		{
			Logger.i(Tag, "Device not idle, read now (tracker " + trackerType + ")", true);
			context.sendBroadcast(new Intent(Service_AllTimeGps.READ_INTENT).setPackage(context.getPackageName()));
		}
		else
		{
			Logger.i(Tag, "Device in idle mode (tracker " + trackerType + ")", true);
		}
	}

	public static boolean is_offline_mode(Context context, SharedPreferences prefs)
	{
		return prefs.getBoolean("offline_mode", false);
	}

	/** True when sending is due: always without custom_send_all, else after custom_send_time_all seconds since the last send. */
	public static boolean check_send(Context context, SharedPreferences prefs)
	{
		if (!prefs.getBoolean("custom_send_all", false))
			return true;
		long interval = parseInt(prefs.getString("custom_send_time_all", "0"), 0) * 1000L;
		return System.currentTimeMillis() - prefs.getLong("last_send_time", 0) >= interval;
	}

	/** Queues the packets in coords_queue and, when send is true, starts or nudges Service_Send. */
	public static void SendCoordToServiceSend(Context context, SharedPreferences prefs, ArrayList<String> packets, int trackerType, boolean stopself, boolean send, String tag)
	{
		SQLiteDatabase db = SQL_DataBaseWrapper.getDatabase();
		for (String packet : packets)
		{
			ContentValues values = new ContentValues();
			values.put("coord_string", packet);
			db.insert("coords_queue", null, values);
		}
		Logger.v(tag, "Queued packets: " + packets.size(), false);

		if (!send)
			return;

		if (Service_Manager.isServiceRunning(context, context.getPackageName(), Service_Send.class.getName()))
		{
			context.sendBroadcast(new Intent("send_by_alarm_intent").setPackage(context.getPackageName()));
		}
		else
		{
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(context.getPackageName(), Service_Send.class.getName()));
			intent.putExtra("stopself", stopself);
			intent.putExtra("tracker_type", trackerType);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				CustomTools.startForegroundService(context, intent);
			else
				context.startService(intent);
		}
	}

	/** Text of a channel-send result code. */
	public static String getTparamError(Context context, int code)
	{
		switch (code)
		{
			case -1: return context.getString(R.string.core_tparam_off);
			case 0: return context.getString(R.string.core_tparam_sent);
			case 1: return context.getString(R.string.core_tparam_err_connection);
			case 2: return context.getString(R.string.core_tparam_err_account);
			case 3: return context.getString(R.string.core_tparam_err_phone);
			case 4: return context.getString(R.string.core_tparam_err_sms);
			case 1000: return context.getString(R.string.core_tparam_queued);
			case 1001: return context.getString(R.string.core_tparam_err_login);
			case 1002: return context.getString(R.string.core_tparam_err_link);
			default: return context.getString(R.string.core_tparam_err_other, code);
		}
	}

	/** Stops Service_AllTimeGps; resetState clears Service_start_type. */
	public static void StopTracker(Context context, boolean resetState, String tag, String eventParam)
	{
		if (context == null)
			return;
		Logger.i(tag, "Stop tracker, param " + eventParam, true);
		context.stopService(new Intent(context, Service_AllTimeGps.class).setPackage(context.getPackageName()));
		if (resetState)
			prefs(context).edit().putInt("Service_start_type", 0).commit();
		UpdateActivity(context, 4);
	}

	/** Marks Service_AllTimeGps as the running tracker (Service_start_type 4) and starts it in the foreground. */
	public static void startTracker(SharedPreferences prefs, StartSettings start)
	{
		Context context = start.getContext();
		prefs.edit().putInt("Service_start_type", 4).commit();
		Logger.i(start.getTag(), "Start tracker, param " + start.getEventParam(), true);
		ContextCompat.startForegroundService(context, new Intent(context, Service_AllTimeGps.class).setPackage(context.getPackageName()));
	}

	/** Starts the tracker after delaySeconds on the main thread. */
	public static void startPostDelayd(Context context, String tag, int delaySeconds, String eventParam)
	{
		final Context app = context.getApplicationContext();
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			StartSettings start = new StartSettings(app, tag);
			start.setEventParam(eventParam);
			startTracker(prefs(app), start);
		}, delaySeconds * 1000L);
	}

	public static boolean isPolicy(Context context)
	{
		return prefs(context).getBoolean("policy_accepted", false);
	}

	/** True when the policy is accepted; otherwise opens Activity_Policy through the launcher. */
	public static boolean checkPolicy(Fragment fragment, ActivityResultLauncher<Intent> launcher)
	{
		if (isPolicy(fragment.requireContext()))
			return true;
		launcher.launch(new Intent(fragment.requireContext(), Activity_Policy.class));
		return false;
	}

	/** Opens the exact-alarm permission screen (API 31+). */
	public static void startAlarmActivity(Context context, String tag, ActivityResultLauncher<Intent> launcher)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
			return;
		Logger.i(tag, "Request exact alarm permission", true);
		Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + context.getPackageName()));
		if (launcher != null)
			launcher.launch(intent);
		else
			context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public static boolean isHostingUser(Context context)
	{
		return prefs(context).getBoolean("reg_hosting", false);
	}

	public static void showAlertDialog(Activity activity, String message)
	{
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(com.app.lgtregistration.R.string.ok, null)
				.show();
	}

	/** A title-less Dialog with the layout as content, owned by the activity. */
	public static Dialog init_alert(Context context, Activity activity, int layout)
	{
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		dialog.setOwnerActivity(activity);
		return dialog;
	}

	/** Uri of the "Log" folder in the app_folder_tree tree (created if missing), or null. */
	public static Uri getLogFolderUri(Context context)
	{
		String tree = prefs(context).getString("app_folder_tree", "");
		if (tree == null || tree.isEmpty())
			return null;
		try
		{
			DocumentFile root = DocumentFile.fromTreeUri(context, Uri.parse(tree));
			if (root == null)
				return null;
			DocumentFile log = root.findFile("Log");
			if (log == null)
				log = root.createDirectory("Log");
			return log == null ? null : log.getUri();
		}
		catch (Exception e)
		{
			Logger.e(Tag, "Log folder", e, true);
			return null;
		}
	}

	/** Writes the default screens_states ("111") when missing. */
	public static void loadScreens(Context context)
	{
		SharedPreferences p = prefs(context);
		if (!p.contains("screens_states"))
			p.edit().putString("screens_states", "111").apply();
	}

	/** Intent of the account login form. */
	public static Intent get_login_form_params(Activity activity)
	{
		Intent intent = new Intent();
		intent.setClassName(activity, "com.app.lgtregistration.Activity_Login");
		intent.setPackage(activity.getPackageName());
		return intent;
	}

	/** Enables (1) or disables (2) a widget provider component. */
	public static void Widget_State(Activity activity, String className, int state)
	{
		activity.getPackageManager().setComponentEnabledSetting(new ComponentName(activity, className), state, PackageManager.DONT_KILL_APP);
	}
}
