/*
 * Drives the export and import menu of SettingsActivity mode 2 through menu(). The account server
 * holds one account, and its URL, the login, the password and tariff 1 are stored as preferences
 * before each test. File actions pass through Activity_Export_Categories in finishCategories() and
 * are checked against the JSON file in the app folder. Server actions finish on another thread, so
 * those tests poll with waitFor() and read results from the text of the latest dialog.
 */
package com.app.rtt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.app.realtimetracker.R;
import com.app.rtt.gcm.GCMIntentService;
import com.lib.customtools.FileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubs.AccountServer;

/** The five export/import actions of the settings mode 2 menu, and their refusals. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest
{
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	private final AccountServer server = new AccountServer();
	private SettingsActivity activity;

	@Before
	public void setUp() throws Exception
	{
		server.addAccount("user", "pw");
		server.start();
		// commit() writes synchronously, so the activity built later in menu() already sees these
		// values.
		prefs.edit().putString("monitoring_platform", server.getBaseUrl()).putString("pref_lgt_login", "user")
				.putString("pref_lgt_passwd", "pw").putInt("tarif_type", 1).commit();
		// Write access is granted up front for the file export and import actions.
		shadowOf((Application) ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void exportToFileWritesTheSettings() throws Exception
	{
		prefs.edit().putString("server_address", "track.example").putInt("server_protocol", 2)
				.putBoolean("pref_timer_mode", true).commit();
		// Item 0 exports to a file.
		menu(0);
		// Export is started with a plain startActivity, and -1 leaves every category checked.
		finishCategories(shadowOf(activity).getNextStartedActivity(), -1);
		// The file is parsed as UTF-8 JSON, and value types survive the round trip: 2 stays an int
		// and true stays a boolean.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
		assertEquals("track.example", json.get("server_address"));
		assertEquals(2, json.get("server_protocol"));
		assertEquals(true, json.get("pref_timer_mode"));
	}

	@Test
	public void importFromFileWritesOnlyTheCheckedCategories() throws Exception
	{
		Files.write(file().toPath(), "{\"pref_log_period\":12,\"server2_address\":\"b.example\"}".getBytes(StandardCharsets.UTF_8));
		// Item 1 imports from the file written just above.
		menu(1);
		// Import, unlike export, is started for a result.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		finishCategories(started.intent, 8); // secondary server unchecked
		// The result of the categories screen is not passed back automatically, so RESULT_OK is
		// delivered by hand, and that is what triggers the import.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		// The default 7 shows that 12 was really written, not just read back as a default.
		assertEquals(12, prefs.getInt("pref_log_period", 7));
		// The key from the unchecked category must not be written at all.
		assertFalse(prefs.contains("server2_address"));
	}

	@Test
	public void defaultsRestoreTheXmlDefaults()
	{
		prefs.edit().putBoolean("channel_sms", true).putString("channel_phone", "123").commit();
		// Item 4 restores the defaults from the preference XML.
		menu(4);
		finishCategories(shadowOf(activity).getNextStartedActivityForResult().intent, -1);
		// The fallback true shows that false was actually stored, not that the key was removed.
		assertFalse(prefs.getBoolean("channel_sms", true));
		// The fallback null shows that an empty string was stored.
		assertEquals("", prefs.getString("channel_phone", null));
	}

	@Test
	public void exportToServerStoresTheSettingsWithoutAccount() throws Exception
	{
		prefs.edit().putString("server_address", "track.example").commit();
		// Item 2 exports to the server.
		menu(2);
		// The upload finishes on another thread, so the test polls until the server holds the
		// settings.
		waitFor(() -> server.storedSettings("user") != null);
		JSONObject json = new JSONObject(server.storedSettings("user"));
		assertEquals("track.example", json.get("server_address"));
		// The login key is left out of the uploaded settings.
		assertFalse(json.has("pref_lgt_login"));
		waitFor(() -> dialogText().contains(ctx.getString(R.string.pref_settings_export_server_ok)));
	}

	@Test
	public void importFromServerWritesTheStoredSettings() throws Exception
	{
		// Settings are put on the server first, using the client call
		// GCMIntentService.connect_to_lgt with request "22" and one Jkey parameter, and result
		// code 1000 is expected. The stored JSON carries a different login.
		GCMIntentService.PostParams p = new GCMIntentService.PostParams();
		p.SetParamName("Jkey");
		p.SetParamValue("{\"server_address\":\"srv.example\",\"pref_lgt_login\":\"other\"}");
		ArrayList<GCMIntentService.PostParams> post = new ArrayList<>();
		post.add(p);
		assertEquals("1000", GCMIntentService.GetServerAnswerCode(ctx, GCMIntentService.connect_to_lgt(ctx, "22", post), "result"));
		// Item 3 imports from the server.
		menu(3);
		waitFor(() -> dialogText().contains(ctx.getString(R.string.pref_settings_import_server_ok)));
		assertEquals("srv.example", prefs.getString("server_address", ""));
		// The stored login "other" is not applied, so the current account stays.
		assertEquals("user", prefs.getString("pref_lgt_login", ""));
	}

	@Test
	public void serverActionsRefuseWithoutLoginTariffOrPincode()
	{
		// Three refusals in turn: no login, then tariff 0, then a pincode value that is refused.
		prefs.edit().remove("pref_lgt_login").commit();
		menu(2);
		assertTrue(dialogText().contains(ctx.getString(R.string.account_error_message)));
		prefs.edit().putString("pref_lgt_login", "user").putInt("tarif_type", 0).commit();
		menu(3);
		assertTrue(dialogText().contains(ctx.getString(R.string.pref_tariff_info_hint)));
		prefs.edit().putInt("tarif_type", 1).putString("apppass", "123401000").commit();
		menu(2);
		assertTrue(dialogText().contains(ctx.getString(com.app.lgtregistration.R.string.pincode_error)));
		// None of the refused actions stored anything on the server.
		assertNull(server.storedSettings("user"));
	}

	/** Opens settings mode 2, clicks settings_expimp in the list and picks the menu item. */
	private void menu(int item)
	{
		// A new activity is built on each call and replaces the field, so later assertions read
		// the newest one.
		activity = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(ctx, SettingsActivity.class).putExtra("mode", 2)).setup().get();
		// Idling lets the fragment transaction commit before the list is read.
		idle();
		PreferenceFragmentCompat f = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		RecyclerView rv = f.getListView();
		// The row is located by preference key through the adapter's position callback, not by a
		// fixed index.
		int pos = ((PreferenceGroup.PreferencePositionCallback) rv.getAdapter()).getPreferenceAdapterPosition("settings_expimp");
		rv.scrollToPosition(pos);
		// The row has to be scrolled into view and laid out, because
		// findViewHolderForAdapterPosition gives null for rows that are not bound.
		idle();
		rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
		// The click opens a dialog whose list_dlg list holds the menu items.
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_dlg);
		// No row view is passed; the index serves as both position and id.
		list.performItemClick(null, item, item);
		idle();
	}

	/** Runs Activity_Export_Categories from the started intent, unchecks one row (or none), presses OK. */
	private void finishCategories(Intent intent, int uncheck)
	{
		Activity_Export_Categories a = Robolectric.buildActivity(Activity_Export_Categories.class, intent).setup().get();
		// A negative index leaves every row checked.
		if (uncheck >= 0)
			((ListView) a.findViewById(R.id.exp_list)).setItemChecked(uncheck, false);
		a.findViewById(R.id.exp_ok).performClick();
		// Pressing OK must close the screen, which is what returns the result or starts the
		// action.
		assertTrue(a.isFinishing());
	}

	private File file()
	{
		return new File(FileUtils.getAppFolder(ctx), "rtt_settings.json");
	}

	private static String dialogText()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		StringBuilder sb = new StringBuilder();
		// Only a dialog that is showing counts, and otherwise the text is empty, so waitFor()
		// keeps polling until the result dialog appears.
		if (d != null && d.isShowing())
			collect(d.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb)
	{
		// Walks the tree depth first. Buttons and edit fields are TextViews too, so their labels
		// are gathered as well, one per line.
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Up to 250 tries 20 ms apart, about five seconds in all.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
		{
			// Running the main looper each round lets results posted by background work reach the
			// UI.
			idle();
			Thread.sleep(20);
		}
		// One last idle, then the assertion fails if the condition never became true.
		idle();
		assertTrue(condition.getAsBoolean());
	}
}
