package com.app.realtimetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import com.app.rtt.widgets.Widget_Buttons;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The launcher screen and the Buttons widget start Service_AllTimeGps with Start and stop it with Stop; the end of boot starts it as set. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@Test
	@SuppressWarnings("unchecked")
	public void launcherStartsAndStopsTracker() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
		assertNotNull(info);
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

		Activity activity = Robolectric.buildActivity(cls).setup().get();
		TextView state = activity.findViewById(R.id.core_state_text);
		assertEquals(activity.getString(R.string.core_state_stopped), state.getText().toString());

		activity.findViewById(R.id.core_start_stop).performClick();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(Service_AllTimeGps.class.getName(), started.getComponent().getClassName());
		assertEquals(4, PreferenceManager.getDefaultSharedPreferences(app).getInt("Service_start_type", 0));
		assertEquals(activity.getString(R.string.core_stop), ((TextView) activity.findViewById(R.id.core_start_stop)).getText().toString());

		app.sendBroadcast(new Intent("com.app.rtt.updatestate").putExtra("state", 1).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.core_state_wait), state.getText().toString());

		activity.findViewById(R.id.core_start_stop).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Service_AllTimeGps.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("Service_start_type", -1));
		assertEquals(activity.getString(R.string.core_state_stopped), state.getText().toString());
	}

	@Test
	public void bootStartsTrackerAsTheSettingSays()
	{
		Application app = RuntimeEnvironment.getApplication();
		// autostart value, Service_start_type at shutdown, + when the tracker starts
		for (String c : new String[]{"04-", "10-", "14+", "20+"})
		{
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_autostart_new", c.substring(0, 1)).putInt("Service_start_type", c.charAt(1) - '0').commit();
			shadowOf(app).clearStartedServices();
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(c, c.endsWith("+") ? Service_AllTimeGps.class.getName() : null, started == null ? null : started.getComponent().getClassName());
		}
	}

	@Test
	public void buttonsWidgetStartsAndStopsTracker()
	{
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(Widget_Buttons.class, R.layout.set_widget_buttons);
		assertEquals(app.getString(R.string.core_start), ((TextView) widgets.getViewFor(id)).getText().toString());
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
