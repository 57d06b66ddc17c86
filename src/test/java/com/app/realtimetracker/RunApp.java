/*
 * Runs the whole app end to end instead of asserting. It starts a local tracking server and an
 * account server, points the settings at them, launches the launcher activity and presses Start.
 * It then runs the tracker service, feeds it a GPS fix, runs every Service_Send start, and prints
 * the screen texts, the queued count and what the tracking server received. It also saves a PNG of
 * the screen. The order matters: settings are written before the activity starts, and the service
 * runs before the fix is simulated.
 */
package com.app.realtimetracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.app.sqlwrapper.SQL_DataBaseWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;

import stubs.AccountServer;
import stubs.TrackingServer;

/**
 * Starts the app in Robolectric, its host here (README: mvn -B -q test-compile exec:exec@run-app): the stand-in
 * servers run on 127.0.0.1 and the settings point at them; the launcher activity is started, Start is pressed,
 * the tracker gets a GPS fix, and the screen and what reached the servers are printed. Not a test of its own:
 * surefire's default includes leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp
{
	@Test
	public void run() throws Exception
	{
		// The server's port is read back with getPort() when server_port is written below.
		TrackingServer tracking = new TrackingServer(0);
		tracking.start();
		AccountServer account = new AccountServer();
		// The account that the pref_lgt_login and pref_lgt_passwd settings below log in with.
		account.addAccount("demo", "demo");
		account.start();
		Application app = RuntimeEnvironment.getApplication();
		// All settings are committed before the activity is built, so the tracker and sender read
		// the local servers from the first start.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("server_address", "127.0.0.1").putString("server_port", String.valueOf(tracking.getPort()))
				.putString("server_imei", "356938035643809").putInt("server_protocol", 0)
				.putString("monitoring_platform", account.getBaseUrl())
				.putString("pref_lgt_login", "demo").putString("pref_lgt_passwd", "demo")
				.putString("custom_sbor_type", "0").putString("pref_sbor_type", "1").commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The shadow GPS provider must be enabled for the tracker to take the simulated fix.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The first activity matching the launcher filter is started.
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class)).setup().get();
		System.out.println("Launcher: " + launcher.activityInfo.name);

		activity.findViewById(R.id.core_start_stop).performClick();
		Intent started = shadowOf(app).getNextStartedService();
		// The service is built from the intent the app started, so it sees the same action and
		// extras.
		Robolectric.buildService(Service_AllTimeGps.class, started).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(55.7512);
		fix.setLongitude(37.6184);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		// The read broadcast comes after simulateLocation, and the looper is idled so its receiver
		// runs before the queue count is printed.
		app.sendBroadcast(new Intent(Service_AllTimeGps.READ_INTENT).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Queued packets: " + SQL_DataBaseWrapper.GetCount("coords_queue"));

		// one Service_Send instance takes every start, as the system would run it
		ServiceController<Service_Send> send = null;
		// Every started service is drained. The first Service_Send intent builds and creates the
		// controller, and later ones are handed to the same instance with withIntent before
		// startCommand.
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
			if (Service_Send.class.getName().equals(service.getComponent().getClassName()))
				(send == null ? send = Robolectric.buildService(Service_Send.class, service).create() : send.withIntent(service)).startCommand(0, 1);
		// Polls at most 50 times at 100 ms, about 5 s, and idles the looper between polls; it
		// stops as soon as the server has received anything.
		for (int i = 0; i < 50 && tracking.received().isEmpty(); i++)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		System.out.println("Main screen shows:");
		// Prints the text of every visible, non-empty TextView under the decor view.
		printTexts(activity.getWindow().getDecorView(), "  ");
		System.out.println("Tracking server received: " + tracking.received());

		View root = activity.getWindow().getDecorView();
		// Moves drawables to their end states so the snapshot does not catch them mid-animation.
		root.jumpDrawablesToCurrentState();
		// The size follows the config qualifiers: at xhdpi (2x), 360x640 dp is 720x1280 px.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Written under target/ in the working directory; mkdirs creates the folder if it is not
		// there.
		File png = new File(System.getProperty("user.dir"), "target/main-screen.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png);
		tracking.stop();
		account.stop();
	}

	/**
	 * Walks the tree depth-first in child order. The indent is passed unchanged to children, so
	 * the printed list is flat.
	 */
	private static void printTexts(View view, String indent)
	{
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i), indent);
	}
}
