/*
 * The tracker's running state comes from the pref Service_start_type, which Commons.startTracker
 * sets to 4 and Commons.StopTracker clears to 0. This screen reads it for the Start/Stop label.
 * While visible (onStart to onStop) the screen marks itself in App_Application and listens for
 * state and SOS broadcasts. On start it either asks the running tracker to re-announce its state
 * or shows "stopped". The Settings button opens a list of sections, behind an optional password
 * dialog.
 */
package com.app.realtimetracker;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.app.rtt.settings.SettingsActivity;
import com.lib.customtools.CustomTools;

/**
 * Main screen: shows the tracker state and the last SOS send result, starts/stops the tracker
 * (asking for fine location first) and opens the settings sections, after the password pref_passwd when set.
 */
public class Activity_RealTimeTracker extends AppCompatActivity
{
	private static final String Tag = "Activity_RealTimeTracker";
	/** Top-level settings modes offered by the Settings button; the others are reached from these. */
	private static final int[] SECTIONS = {0, 1, 2, 3, 4, 7, 8, 11};

	private SharedPreferences prefs;
	private TextView stateText;
	private TextView sosText;
	private Button startStop;

	/**
	 * Registered as a field initializer because registerForActivityResult must be called before
	 * the activity reaches STARTED. The callback ignores the granted flag and calls start.
	 */
	private final ActivityResultLauncher<String> permissionLauncher =
			registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> start());

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Tells apart the two actions that onStart registers the receiver for.
			if ("com.app.rtt.updatestate".equals(intent.getAction()))
			{
				// A broadcast without "state" gives -1, which showState displays as unknown.
				showState(intent.getIntExtra("state", -1));
			}
			else if ("send_sos_message_error".equals(intent.getAction()))
			{
				// As the service's notification: sendresult true lists the failed channels in message.
				String message = intent.getStringExtra("message");
				sosText.setText(intent.getBooleanExtra("sendresult", false) ? getString(R.string.sos_send_error) + (message == null ? "" : message) : getString(R.string.sos_send_queue_error));
			}
		}
	};

	@Override
	protected void attachBaseContext(Context base)
	{
		// Wraps the base context before onCreate, so the layout and strings use the pref
		// "language" locale.
		super.attachBaseContext(Commons.ContextUtils.setLocale(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.core_activity_main);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		stateText = findViewById(R.id.core_state_text);
		sosText = findViewById(R.id.core_sos_text);
		startStop = findViewById(R.id.core_start_stop);

		startStop.setOnClickListener(v -> {
			// StopTracker with resetState true sets Service_start_type to 0 before updateButton
			// runs, so the label flips to Start.
			if (isRunning())
			{
				Commons.StopTracker(this, true, Tag, "0");
				updateButton();
			}
			else if (CustomTools.check_permission(this, Manifest.permission.ACCESS_FINE_LOCATION))
				start();
			else
				permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
		});

		findViewById(R.id.core_settings).setOnClickListener(v -> {
			// An empty or missing password skips the dialog and opens the sections at once.
			String password = prefs.getString("pref_passwd", "");
			if (password == null || password.isEmpty())
			{
				showSections();
				return;
			}
			EditText entry = new EditText(this);
			entry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			new AlertDialog.Builder(this).setTitle(R.string.set_passwd).setView(entry)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> {
						// Compares with the password read when Settings was tapped, not when OK is
						// pressed.
						if (password.equals(entry.getText().toString()))
							showSections();
						else
							CustomTools.ShowToast(this, getString(R.string.core_wrong_password));
					})
					.setNegativeButton(android.R.string.cancel, null).show();
		});
	}

	/** Lists the SECTIONS by their set_titles and opens SettingsActivity in the one chosen. */
	private void showSections()
	{
		// Titles are indexed by mode number, so set_titles needs at least 12 entries for mode 11.
		// For example, choice 5 gives SECTIONS[5] = 7, so the list shows titles[7].
		String[] titles = getResources().getStringArray(R.array.set_titles);
		String[] items = new String[SECTIONS.length];
		for (int i = 0; i < SECTIONS.length; i++)
			items[i] = titles[SECTIONS[i]];
		new AlertDialog.Builder(this).setTitle(R.string.core_settings).setItems(items, (dialog, which) ->
				startActivity(new Intent(this, SettingsActivity.class).putExtra("mode", SECTIONS[which]))).show();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		App_Application app = App_Application.getInstance();
		// Null when the Application's onCreate has not set the instance.
		if (app != null)
			app.setAppStart(true);

		IntentFilter filter = new IntentFilter("com.app.rtt.updatestate");
		filter.addAction("send_sos_message_error");
		// The receiver is registered before the state request below, so the tracker's reply to
		// get_states_intent can't arrive unheard. NOT_EXPORTED accepts only this app's broadcasts,
		// which Commons.UpdateActivity aims at by package.
		ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		updateButton();
		// When running, the tracker is asked to resend its state, which comes back as
		// "com.app.rtt.updatestate". Otherwise the screen shows "stopped" (4) at once.
		if (isRunning())
			sendBroadcast(new Intent("get_states_intent").setPackage(getPackageName()));
		else
			showState(4);
	}

	@Override
	protected void onStop()
	{
		// Pairs with the registration in onStart. Each visible period registers and unregisters
		// exactly once.
		unregisterReceiver(receiver);
		App_Application app = App_Application.getInstance();
		if (app != null)
			app.setAppStart(false);
		super.onStop();
	}

	private boolean isRunning()
	{
		// 0 means stopped. Commons.startTracker writes 4 and Commons.StopTracker writes 0.
		return prefs.getInt("Service_start_type", 0) != 0;
	}

	private void start()
	{
		// startTracker commits Service_start_type = 4 before returning, so updateButton already
		// shows Stop.
		Commons.startTracker(prefs, new StartSettings(this, Tag));
		updateButton();
	}

	private void updateButton()
	{
		startStop.setText(isRunning() ? R.string.core_stop : R.string.core_start);
	}

	/** Shows a state of Commons.UpdateActivity; 4 is "GPS stopped" while the tracker runs, else "Stopped". */
	private void showState(int state)
	{
		updateButton();
		int text;
		switch (state)
		{
			case 0: text = R.string.core_state_fix; break;
			case 1: text = R.string.core_state_wait; break;
			case 2: text = R.string.core_state_gps_off; break;
			// State 4 is sent both by StopTracker and by a running tracker, so the pref decides
			// which text fits.
			case 4: text = isRunning() ? R.string.core_state_gps_off : R.string.core_state_stopped; break;
			case 5: text = R.string.core_state_lbs; break;
			default: text = R.string.core_state_unknown;
		}
		stateText.setText(text);
	}
}
