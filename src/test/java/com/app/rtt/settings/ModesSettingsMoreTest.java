/*
 * Covers the widget, background, map download, forwarding and timer modes through the
 * SettingsTestBase helpers. Each test opens a mode, clicks preferences by key and then checks
 * stored preferences, started intents, dialog text, component enabled states or service starts and
 * stops. The map test goes on to build Activity_Web from the intent it captured and checks the
 * download it triggers.
 */
package com.app.rtt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.app.realtimetracker.Activity_Instructions;
import com.app.realtimetracker.R;
import com.app.realtimetracker.Service_AllTimeGps;
import com.app.rtt.widgets.Widget_Buttons;
import com.app.rtt.widgets.Widget_SOS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/** Settings modes 8 to 14 in SettingsActivity, and the map download page. */
@RunWith(RobolectricTestRunner.class)
public class ModesSettingsMoreTest extends SettingsTestBase {

	@Test
	public void mode8WidgetsDialogSavesStatesAndTogglesWidgets() {
		open(8);
		click("pref_widgets");
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.list_dlg);
		// The row is built fresh from the adapter to read its checkbox; row 0 starts out checked.
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(((CheckBox) row.findViewById(R.id.set_row_check)).isChecked());
		// Clicking the row toggles its checkbox before anything is applied.
		list.performItemClick(row, 0, 0);
		assertFalse(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.set_row_check)).isChecked());
		dialog.findViewById(R.id.apply_btn_dlg).performClick();
		idle();
		// Three rows give three characters: row 0 is now off and the other two are on.
		assertEquals("011", prefs.getString("widgets_states", ""));
		PackageManager pm = app.getPackageManager();
		// Going by the assertions, row 0 controls Widget_Buttons, which is disabled, while
		// Widget_SOS stays enabled.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(app, Widget_Buttons.class)));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(app, Widget_SOS.class)));

		opens("pref_screens", Activity_Settings_Screens.class.getName());
		click("pref_system_notifications");
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, next().getAction());
	}

	@Test
	public void modes9And10BackgroundPages() throws Exception {
		open(9);
		opensMode("pref_api5", 10);
		opens("pref_api23", Activity_Settings_API23.class.getName());
		for (String page : new String[]{"a7", "a8"}) {
			// Each info page maps to its own asset file name held in the string resources.
			String file = app.getString(page.equals("a7") ? R.string.intstr_a7_file : R.string.intstr_a8_file);
			assertEquals("file:///android_asset/" + file, opens("pref_" + page + "_info", Activity_Instructions.class.getName()).getStringExtra("page"));
			// Opening and closing the asset proves the page exists; a missing file throws
			// IOException.
			app.getAssets().open(file).close();
		}

		open(10);
		click("is_foreground");
		// The message contains the Android release version of the device.
		assertTrue(message().contains(Build.VERSION.RELEASE));
		assertFalse(prefs.getBoolean("is_foreground", true));
	}

	@Test
	public void mode11DownloadPageSavesIntoMapFolder() {
		String folder = new File(app.getFilesDir(), "maps").getAbsolutePath();
		prefs.edit().putString("pref_mapsforge_folder", folder).commit();
		open(11);
		// Without write access the download preference first leads to PermissionActivity; after
		// the grant the same click opens the web page.
		opens("pref_mapsforge_download", "com.app.rtt.permissions.PermissionActivity");
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent web = opens("pref_mapsforge_download", Activity_Web.class.getName());
		assertEquals(folder, web.getStringExtra("map_folder"));

		activity = Robolectric.buildActivity(Activity_Web.class, web).setup().get();
		// The WebView is the only child of the content view.
		WebView view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(web.getData().toString(), shadowOf(view).getLastLoadedUrl());
		// Simulates the page offering "europe.map" under its own URL.
		shadowOf(view).getDownloadListener().onDownloadStart(web.getData() + "europe.map", "ua", null, "application/octet-stream", 10);
		DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
		// The download is queued with its destination set to the map folder plus the file name.
		assertEquals(Uri.fromFile(new File(folder, "europe.map")), shadowOf(request).getDestination());
	}

	@Test
	public void modes12And13GoOnTo5And6() {
		// Modes 12 and 13 show nothing; they finish at once and start modes 5 and 6.
		assertTrue(open(12).isFinishing());
		assertEquals(5, next().getIntExtra("mode", -1));
		assertTrue(open(13).isFinishing());
		assertEquals(6, next().getIntExtra("mode", -1));
	}

	@Test
	public void mode14TimerRestartsRunningTrackerAndJobAsksFirst() {
		// Start type 4 stands for a tracker that is running.
		prefs.edit().putInt("Service_start_type", 4).commit();
		open(14);
		click("pref_timer_mode");
		assertTrue(prefs.getBoolean("pref_timer_mode", false));
		assertEquals(Service_AllTimeGps.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Switching the timer mode stops Service_AllTimeGps and sets the start type to 0 while it
		// is stopped.
		assertEquals(0, prefs.getInt("Service_start_type", -1));
		// Moving the main looper clock ten seconds ahead runs the delayed restart, which brings
		// back start type 4.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(Service_AllTimeGps.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(4, prefs.getInt("Service_start_type", -1));

		click("pref_job");
		assertEquals(str(R.string.job_warning_message), message());
		// Only after the warning is confirmed is the job turned on and the alarm turned off.
		ok();
		assertTrue(prefs.getBoolean("pref_job", false));
		assertFalse(prefs.getBoolean("pref_alarm", true));
	}
}
