/*
 * Robolectric tests that open a settings mode, click one of its preferences and check the screen
 * that starts, along with the intents and SMS that screen sends. The start helper clicks the key,
 * asserts that the started intent names the expected class, and launches that same activity from
 * that intent. Screens that fill in their text in the background are read through text(), which
 * idles the main looper until the "sending" placeholder is gone. Expected rows are built with
 * line() from the same set_state_line format the screens use. The tests share the app's default
 * preferences and the shadow application's queue of started activities.
 */
package com.app.rtt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.app.realtimetracker.R;
import com.app.rtt.checkstate.CheckAppActivity;
import com.app.rtt.links.Activity_Link;
import com.app.rtt.permissions.Activity_Permissions_List;
import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.settings.extrimchannels.ChannelViewModel;
import com.lib.customtools.WebApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import stubs.AccountServer;

/** The plain screens and the SMS dialog that the settings open. */
@RunWith(RobolectricTestRunner.class)
public class PlainScreensTest extends SettingsTestBase {

	/**
	 * Relaunching from the intent the preference produced means the screen gets exactly the extras
	 * the settings put in; setup() takes it through create, start and resume.
	 */
	private <T extends Activity> T start(Class<T> screen, String key) {
		return Robolectric.buildActivity(screen, opens(key, screen.getName())).setup().get();
	}

	/** The screen's text, once the check-state screen has left "sending". */
	private String text(Activity screen) throws InterruptedException {
		View view = screen.findViewById(R.id.set_state_text);
		// When the screen has no set_state_text view, the first child of the content root is taken
		// as its text view.
		TextView text = (TextView) (view != null ? view : ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0));
		// Polls at most 250 times with a 20 ms sleep, about 5 s, and idles each round so results
		// posted to the main looper get applied. If the placeholder is still there after that, it
		// is returned as it is and the caller's assert fails.
		for (int i = 0; i < 250 && text.getText().toString().equals(str(R.string.set_checkstate_sending)); i++) {
			Thread.sleep(20);
			idle();
		}
		return text.getText().toString();
	}

	private String line(String name, int state) {
		// Builds the expected "name + state" row from set_state_line, with the state given as a
		// string resource id.
		return app.getString(R.string.set_state_line, name, str(state));
	}

	private String smsPhone() {
		// Falls back to SmsManager.getDefault() when the system service lookup gives null, so the
		// shadow of whichever manager sent the text is read.
		SmsManager sms = app.getSystemService(SmsManager.class);
		return shadowOf(sms != null ? sms : SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress();
	}

	@Test
	public void permissionsListAsksForTheMissingOnes() throws Exception {
		open(3);
		Activity_Permissions_List screen = start(Activity_Permissions_List.class, "pref_permissions");
		// SEND_SMS has not been granted yet, so the list reports it as denied.
		assertTrue(text(screen).contains(line("SEND_SMS", R.string.set_permission_denied)));
		screen.findViewById(R.id.set_state_button).performClick();
		// The button starts PermissionActivity for a result and passes the missing permissions as
		// a string array in "permissions".
		Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
		assertTrue(Arrays.asList(ask.getStringArrayExtra("permissions")).contains(Manifest.permission.SEND_SMS));
		// The permissions are granted before RESULT_OK is delivered, so the recheck that follows
		// the result finds them granted and the button turns disabled.
		shadowOf(app).grantPermissions(ask.getStringArrayExtra("permissions"));
		shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, null);
		assertTrue(text(screen).contains(line("SEND_SMS", R.string.set_permission_granted)));
		assertFalse(screen.findViewById(R.id.set_state_button).isEnabled());
	}

	@Test
	public void batteryScreenShowsTheExemptionAndOpensItsSettings() throws Exception {
		open(9);
		Activity_Settings_API23 screen = start(Activity_Settings_API23.class, "pref_api23");
		assertEquals(str(R.string.set_api23_not_exempt), text(screen));
		screen.findViewById(R.id.set_state_button).performClick();
		// The button opens the system list of battery optimization exemptions.
		assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, next().getAction());
	}

	@Test
	public void checkAppListsWhatStableWorkNeeds() throws Exception {
		// Only fine location is granted, so the location check comes first and passes while the
		// battery check fails.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		open(3);
		String shown = text(start(CheckAppActivity.class, "pref_check_app"));
		assertTrue(shown, shown.startsWith(line(str(R.string.set_check_location), R.string.set_check_ok)));
		assertTrue(shown.contains(line(str(R.string.set_check_battery), R.string.set_check_failed)));
	}

	@Test
	public void checkStateSendsATestMessageThroughTheChannelsOn() throws Exception {
		open(1);
		// With no channel turned on, the screen reports that there is no channel instead of
		// sending anything.
		assertEquals(str(R.string.set_checkstate_no_channel), text(start(Activity_Settings_CheckState.class, "sos_checkstate")));
		AccountServer server = new AccountServer();
		server.addAccount("user", "pw");
		server.start();
		try {
			// Points the platform at the local account server with a valid login, turns on the
			// Telegram and SMS channels, and stores a last position for the test message.
			prefs.edit().putString("monitoring_platform", server.getBaseUrl()).putString("pref_lgt_login", "user").putString("pref_lgt_passwd", "pw")
					.putBoolean("channel_telegram", true).putBoolean("channel_sms", true).putString("channel_phone", "+1999")
					.putString("last_lat", "55.75").putString("last_lon", "37.62").commit();
			String shown = text(start(Activity_Settings_CheckState.class, "sos_checkstate"));
			// The Telegram message is queued on the server for "user", with the stored position
			// printed to six decimals (55.75 becomes 55.750000).
			assertTrue(server.queuedMessages("user").get(0).startsWith("telegram:Location: 55.750000, 37.620000"));
			assertEquals("+1999", smsPhone());
			// Each enabled channel gets its own status row: Telegram reports queued and SMS
			// reports sent.
			assertTrue(shown, shown.contains(line(str(R.string.telegram_channel), R.string.core_tparam_queued)));
			assertTrue(shown.contains(line(str(R.string.sms_channel), R.string.core_tparam_sent)));
		} finally {
			server.stop();
		}
	}

	@Test
	public void linkOpensThePlatformAndShareHandsItOn() throws Exception {
		prefs.edit().putString("pref_lgt_login", "user").putString("pref_lgt_passwd", "pw").commit();
		open(4);
		Activity_Link link = start(Activity_Link.class, "pref_lgt_link");
		assertEquals(app.getString(R.string.set_link_text, WebApi.MAIN_PLATFORM, "user"), text(link));
		link.findViewById(R.id.set_state_button).performClick();
		Intent view = next();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(WebApi.MAIN_PLATFORM, view.getDataString());
		// The share screen finishes at once after starting an intent that carries the ACTION_SEND
		// with the platform address in EXTRA_INTENT.
		assertTrue(start(ShareSettingsActivity.class, "pref_share_friends").isFinishing());
		Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(WebApi.MAIN_PLATFORM, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void smsDialogSetsTheSmsChannelAndItsPhone() {
		open(7);
		click("pref_sms_managment");
		// The dialog form has the channel checkbox as child 0 and the phone field as child 1.
		ViewGroup form = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((CheckBox) form.getChildAt(0)).setChecked(true);
		((EditText) form.getChildAt(1)).setText("+1555");
		ok();
		// Sending through the channel code afterwards proves the dialog stored both the enabled
		// flag and the phone it was given.
		ChannelViewModel.sendChannelMessage(app, "t", null, "", false);
		assertEquals("+1555", smsPhone());
	}
}
