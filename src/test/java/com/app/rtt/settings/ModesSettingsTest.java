/*
 * Covers modes 0 to 7 through the SettingsTestBase helpers. Each test opens one mode, clicks
 * preferences by key and checks the screen or mode it opens, summaries, toasts, dialog messages
 * and stored values, including how out-of-range numbers are clamped or refused. The last test
 * follows the full path from editing the server settings to a running tracker sending a packet to
 * a local TrackingServer.
 */
package com.app.rtt.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.app.realtimetracker.R;
import com.app.realtimetracker.Activity_Policy;
import com.app.realtimetracker.Service_AllTimeGps;
import com.app.realtimetracker.Service_Send;
import com.app.rtt.checkstate.CheckAppActivity;
import com.app.rtt.links.Activity_Link;
import com.app.rtt.permissions.Activity_Permissions_List;
import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.settings.adaptive.AdaptiveModesActivity;
import com.app.rtt.settings.extrimchannels.ChannelsActivity;
import com.lib.customtools.WebApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.TrackingServer;

/** Settings modes 0 to 7 in SettingsActivity. */
@RunWith(RobolectricTestRunner.class)
public class ModesSettingsTest extends SettingsTestBase {

	@Test
	public void everyModeOpensWithItsTitle() {
		String[] titles = app.getResources().getStringArray(R.array.set_titles);
		// Modes 12 and 13 are left out because they finish at once and forward to other modes.
		for (int mode : new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 14}) {
			open(mode);
			// The title for each mode sits at the same index in set_titles.
			assertEquals(titles[mode], activity.getTitle().toString());
			assertTrue(fragment().getPreferenceScreen().getPreferenceCount() > 0);
		}
	}

	@Test
	public void mode0OpensMainExtAndFileScreens() {
		open(0);
		opensMode("pref_main_mode", 5);
		opensMode("pref_ext_mode", 6);
		opens("pref_file_mode", Activity_Settings_File.class.getName());

		// The file screen is built separately to test its own preferences.
		activity = Robolectric.buildActivity(Activity_Settings_File.class).setup().get();
		idle();
		click("pref_file_activate_write");
		assertTrue(prefs.getBoolean("pref_file_activate_write", false));
		// Turning file writing on leaves pref_file_write_lbs stored as false.
		assertFalse(prefs.getBoolean("pref_file_write_lbs", true));
	}

	@Test
	public void mode1OpensCheckStateAndChannels() {
		open(1);
		opens("sos_checkstate", Activity_Settings_CheckState.class.getName());
		opens("pref_sos_managment", ChannelsActivity.class.getName());
	}

	@Test
	public void mode2BootStopButtonAndAppFolder() {
		// With the buttons blocked, the stop button switch below is refused.
		prefs.edit().putBoolean("is_buttons_blocked", true).commit();
		open(2);
		assertEquals(str(R.string.pref_passwd_message), fragment().findPreference("pref_passwd").getSummary().toString());
		// The autostart summary shows the second entry of boot_up_start.
		assertEquals(app.getResources().getStringArray(R.array.boot_up_start)[1], fragment().findPreference("pref_autostart_new").getSummary().toString());

		click("stop_btn_notification");
		assertEquals(str(R.string.notify_block), ShadowToast.getTextOfLatestToast());
		// The refused switch ends up stored as false, and a toast explains why.
		assertFalse(prefs.getBoolean("stop_btn_notification", true));

		Intent perm = opens("pref_app_folder", PermissionActivity.class.getName());
		// The app folder asks PermissionActivity for write access, passed in the "permissions"
		// extra.
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, perm.getStringArrayExtra("permissions"));
	}

	@Test
	public void mode3LogPeriodBelowOneIsStoredAsOne() {
		open(3);
		click("pref_delete_log_period");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText("0");
		ok();
		assertEquals(str(R.string.period_value_error), ShadowToast.getTextOfLatestToast());
		// Worked example: "0" is below one, so a toast warns and 1 is stored and shown; the
		// default 7 shows that a value was really written.
		assertEquals(1, prefs.getInt("pref_log_period", 7));
		assertEquals("1", fragment().findPreference("pref_delete_log_period").getSummary().toString());
	}

	@Test
	public void mode3OpensItsScreens() {
		open(3);
		opens("pref_permissions", Activity_Permissions_List.class.getName());
		opensMode("pref_background", 9);
		opens("pref_check_app", CheckAppActivity.class.getName());
		opensMode("custom_sbor_job_type", 14);
		click("pref_devadmin");
		// Device admin is requested through the system action rather than a settings screen.
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, next().getAction());
		// log to file first needs the accepted policy
		opens("pref_log_mode", Activity_Policy.class.getName());
		click("pref_send_log");
		assertEquals(str(R.string.api31_app_folder_message), message());
	}

	@Test
	public void mode4LinkFollowsLoginAndPincode() {
		// With this pincode value the link is refused with the pincode error.
		prefs.edit().putString("pref_lgt_login", "user").putString("pref_lgt_passwd", "pw").putString("apppass", "123400010").commit();
		open(4);
		click("pref_lgt_link");
		assertEquals(app.getString(com.app.lgtregistration.R.string.pincode_error), message());

		// With "0" the same click opens Activity_Link.
		prefs.edit().putString("apppass", "0").commit();
		open(4);
		opens("pref_lgt_link", Activity_Link.class.getName());
		opens("pref_share_friends", ShareSettingsActivity.class.getName());

		// Without a login the click explains why, and OK leads to the login screen, whose caption
		// names the monitoring platform.
		prefs.edit().remove("pref_lgt_login").remove("pref_lgt_passwd").commit();
		open(4);
		click("pref_lgt_link");
		assertEquals(str(R.string.mainscreen_share_nosettings), message());
		ok();
		Intent login = next();
		assertEquals("com.app.lgtregistration.Activity_Login", login.getComponent().getClassName());
		assertEquals(app.getString(R.string.login_form_caption_lgt, WebApi.getMonitoringPlatformName(app)), login.getStringExtra("login_caption"));
	}

	@Test
	public void mode5IntervalOutOfRangeBecomes10AndRaisesSendTime() {
		prefs.edit().putString("pref_sbor_type", "1").putBoolean("custom_send_all", true).putString("custom_send_time_all", "5").commit();
		open(5);
		// The collection type summary shows the entry chosen by pref_sbor_type "1".
		assertEquals(app.getResources().getStringArray(R.array.sbor_type)[1], fragment().findPreference("custom_sbor_type").getSummary().toString());
		// Worked example: 150 is out of range, so a toast warns, the shared send time is raised
		// from 5 to 10, and after a short delay the interval itself becomes "10".
		edit("send_interval_custom", "150");
		assertEquals(str(R.string.pref_custom_time_incorrect_more), ShadowToast.getTextOfLatestToast());
		assertEquals("10", prefs.getString("custom_send_time_all", ""));
		// The interval is rewritten on a delayed post, so the looper clock is moved 150 ms ahead
		// before checking.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertEquals("10", prefs.getString("send_interval_custom", ""));
		assertEquals("10", fragment().findPreference("send_interval_custom").getSummary().toString());
	}

	@Test
	public void mode5AdaptiveNeedsAtLeast40() {
		open(5);
		PreferenceFragmentCompat f = fragment();
		assertFalse(f.findPreference("send_interval_custom").isVisible());
		((EditTextPreference) f.findPreference("send_interval_custom")).callChangeListener("30");
		// The preference is hidden in this mode, so "30" was given straight to its change
		// listener. That is below 40, so a warning appears and OK stores "40".
		idle();
		assertEquals(str(R.string.adaptive_time_warning), message());
		ok();
		assertEquals("40", prefs.getString("send_interval_custom", ""));

		opens("pref_adaptive_modes", AdaptiveModesActivity.class.getName());
		click("pref_about_adaptive");
		assertEquals(str(R.string.pref_about_adaptive_message), message());
	}

	@Test
	public void mode6EconomyIntervalBelow120IsWarned() {
		open(6);
		assertEquals(app.getResources().getStringArray(R.array.sbor_type)[1], fragment().findPreference("econom_sbor_type").getSummary().toString());
		edit("send_interval_econom", "100");
		assertEquals(str(R.string.pref_econom_time_incorrect), ShadowToast.getTextOfLatestToast());
		// 100 is under 120, so a toast warns and the summary shows "310" instead of 100.
		assertEquals("310", fragment().findPreference("send_interval_econom").getSummary().toString());
	}

	@Test
	public void mode7ServerControl() throws Exception {
		open(7);
		Intent servers = opens("pref_remote_server", Activity_Settings_Server_Control.class.getName());

		// the server screen alone points the running tracker at the stand-in server, in MT60
		TrackingServer server = new TrackingServer(0);
		server.start();
		activity = Robolectric.buildActivity(Activity_Settings_Server_Control.class, servers).setup().get();
		edit("server_address", "127.0.0.1");
		edit("server_port", "" + server.getPort());
		edit("server_imei", "111");
		// Item 1 of the protocol list is the one whose summary reads MT60.
		click("server_protocol");
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.select_dialog_listview)).performItemClick(null, 1, 1);
		idle();
		assertEquals("MT60", fragment().findPreference("server_protocol").getSummary().toString());
		prefs.edit().putString("custom_sbor_type", "0").putString("pref_sbor_type", "1").commit();
		// Location permission, location services and the GPS provider are switched on so the
		// tracker service can take a fix.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = app.getSystemService(LocationManager.class);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Robolectric does not start services on its own, so the tracker is created and started by
		// hand.
		Robolectric.buildService(Service_AllTimeGps.class).create().startCommand(0, 1);
		idle();
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The fix is stamped with the current wall clock and elapsed realtime.
		shadowOf(lm).simulateLocation(l);
		idle();
		// Other started services are skipped until the Service_Send intent comes up.
		Intent send;
		while (!(send = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(Service_Send.class.getName()));
		// Service_Send is also run by hand with the intent the tracker queued.
		Robolectric.buildService(Service_Send.class, send).create().startCommand(0, 1);
		// Polls up to 300 times, 20 ms apart, for the packet to arrive.
		for (int t = 0; t < 300 && server.received().isEmpty(); t++)
			Thread.sleep(20);
		// The server is stopped before the assertion so that a failure does not leave it running.
		server.stop();
		assertTrue(server.received().get(0).startsWith("$$"));
	}
}
