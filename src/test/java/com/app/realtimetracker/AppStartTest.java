/*
 * Tests that drive the app through Robolectric and check the results. launch() finds the launcher
 * activity from the manifest and builds it. Each test then clicks views, sends broadcasts or runs
 * services, and checks what the shadow application recorded, such as started and stopped services,
 * started activities, dialogs and toasts, along with the default shared preferences. The main
 * looper is idled after each step whose effect arrives through posted work or a broadcast. The
 * widget test goes through ShadowAppWidgetManager instead of an activity.
 */
package com.app.realtimetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import com.app.rtt.widgets.Widget_Buttons;
import com.app.rtt.settings.SettingsActivity;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher screen and the Buttons widget start Service_AllTimeGps with Start and stop it with Stop; the end of boot starts it as set. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	/**
	 * Robolectric's application for the running test; every preference, shadow and broadcast in
	 * these tests goes through it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Class.forName returns Class<?>, so the cast to an Activity subclass is unchecked.
	 */
	@SuppressWarnings("unchecked")
	private Activity launch() throws Exception
	{
		// The launcher is resolved from the manifest's MAIN/LAUNCHER filter, so the tests follow
		// whichever activity the manifest marks and not a fixed class.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
		assertNotNull(info);
		// Granted before setup() so the permission is already in place while the activity is
		// created and resumed.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// setup() takes the activity through create, start and resume, so its views exist and are
		// visible.
		return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.activityInfo.name)).setup().get();
	}

	@Test
	public void settingsButtonOpensEachSection() throws Exception
	{
		Activity activity = launch();
		String[] titles = app.getResources().getStringArray(R.array.set_titles);
		// Settings list item i opens mode modes[i]; for example, item 5 opens mode 7 and item 7
		// opens mode 11.
		int[] modes = {0, 1, 2, 3, 4, 7, 8, 11};
		Intent next = null;
		for (int i = 0; i < modes.length; i++)
		{
			// The dialog is reopened for every item, and the latest shown dialog is read each
			// time.
			activity.findViewById(R.id.core_settings).performClick();
			ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			// Item i's label must be set_titles at index modes[i]; for example, item 7 shows
			// titles[11].
			assertEquals(titles[modes[i]], list.getItems()[i].toString());
			list.clickOnItem(i);
			// getNextStartedActivity removes the intent from the shadow's queue, so each pass sees
			// only the intent from its own click.
			next = shadowOf(app).getNextStartedActivity();
			assertEquals(modes[i], next.getIntExtra("mode", -1));
		}
		// After the loop, next holds item 7's intent with mode 11, and the SettingsActivity built
		// from it must take titles[11] as its title.
		assertEquals(titles[11], Robolectric.buildActivity(SettingsActivity.class, next).setup().get().getTitle().toString());
	}

	@Test
	public void settingsPasswordIsAskedFirst() throws Exception
	{
		// commit() writes before launch(), so the activity sees the password when it is created.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_passwd", "1234").commit();
		Activity activity = launch();
		// A wrong entry first, then the stored one.
		for (String entry : new String[] {"12", "1234"})
		{
			activity.findViewById(R.id.core_settings).performClick();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(ask).getView()).setText(entry);
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// With "12" the password dialog is still the latest dialog; with "1234" a new dialog
			// has replaced it.
			assertEquals(entry.equals("12"), ask == ShadowAlertDialog.getLatestAlertDialog());
		}
		// The wrong-password toast from the first pass is still the latest toast after the second
		// pass.
		assertEquals(app.getString(R.string.core_wrong_password), ShadowToast.getTextOfLatestToast());
		// The dialog opened by the correct password is the section list, with the same 8 entries
		// as in the test above.
		assertEquals(8, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
	}

	@Test
	public void mainScreenFollowsTrackerStates() throws Exception
	{
		Activity activity = launch();
		TextView state = activity.findViewById(R.id.core_state_text);
		TextView button = activity.findViewById(R.id.core_start_stop);
		button.performClick();
		// A state update with value 4 must show the gps_off text on the main screen.
		Commons.UpdateActivity(app, 4);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.core_state_gps_off), state.getText().toString());
		// StopService is run directly with startId 1, as the system would run it; afterwards the
		// button reads Start and the state reads stopped.
		Robolectric.buildService(StopService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.core_start), button.getText().toString());
		assertEquals(app.getString(R.string.core_state_stopped), state.getText().toString());
	}

	@Test
	public void launcherStartsAndStopsTracker() throws Exception
	{
		Activity activity = launch();
		TextView state = activity.findViewById(R.id.core_state_text);
		assertEquals(activity.getString(R.string.core_state_stopped), state.getText().toString());

		activity.findViewById(R.id.core_start_stop).performClick();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(Service_AllTimeGps.class.getName(), started.getComponent().getClassName());
		// Start stores 4 in Service_start_type and Stop resets it to 0; the boot test reads this
		// value.
		assertEquals(4, PreferenceManager.getDefaultSharedPreferences(app).getInt("Service_start_type", 0));
		assertEquals(activity.getString(R.string.core_stop), ((TextView) activity.findViewById(R.id.core_start_stop)).getText().toString());

		// Package-scoped state broadcast with state 1, which the screen must show as the wait
		// text.
		app.sendBroadcast(new Intent("com.app.rtt.updatestate").putExtra("state", 1).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.core_state_wait), state.getText().toString());

		activity.findViewById(R.id.core_start_stop).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStoppedService is checked after the idle, because the stop is only recorded once
		// the looper has run.
		assertEquals(Service_AllTimeGps.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("Service_start_type", -1));
		assertEquals(activity.getString(R.string.core_state_stopped), state.getText().toString());
	}

	@Test
	public void bootStartsTrackerAsTheSettingSays()
	{
		// autostart value, Service_start_type at shutdown, + when the tracker starts
		for (String c : new String[]{"04-", "10-", "14+", "20+"})
		{
			// Each case string sets the first character as pref_autostart_new and the second digit
			// as Service_start_type through charAt(1) - '0'; for example, "14+" gives autostart
			// "1" with type 4.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_autostart_new", c.substring(0, 1)).putInt("Service_start_type", c.charAt(1) - '0').commit();
			// Clearing the shadow's queue keeps a start from the previous case from satisfying
			// this one.
			shadowOf(app).clearStartedServices();
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedService();
			// The case string is the failure message; a "+" case expects Service_AllTimeGps, and
			// any other case expects no started service. So in these cases autostart "1" starts
			// the tracker only when the stored type was 4.
			assertEquals(c, c.endsWith("+") ? Service_AllTimeGps.class.getName() : null, started == null ? null : started.getComponent().getClassName());
		}
	}

	@Test
	public void buttonsWidgetStartsAndStopsTracker()
	{
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// createWidget runs the provider's update with the given layout and returns the new widget
		// id.
		int id = widgets.createWidget(Widget_Buttons.class, R.layout.set_widget_buttons);
		// The widget's root view is itself a TextView, and it first reads Start.
		assertEquals(app.getString(R.string.core_start), ((TextView) widgets.getViewFor(id)).getText().toString());
		// Clicks go to the root view; each click flips the service and the label between Start and
		// Stop.
		widgets.getViewFor(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Service_AllTimeGps.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(app.getString(R.string.core_stop), ((TextView) widgets.getViewFor(id)).getText().toString());
		widgets.getViewFor(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Service_AllTimeGps.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(app.getString(R.string.core_start), ((TextView) widgets.getViewFor(id)).getText().toString());
	}
}
