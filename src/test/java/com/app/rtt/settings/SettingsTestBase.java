package com.app.rtt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the settings tests: open a mode in SettingsActivity and click its preferences. */
abstract class SettingsTestBase {

	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	FragmentActivity activity;
	ActivityController<SettingsActivity> controller;

	SettingsActivity open(int mode) {
		controller = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class).putExtra("mode", mode));
		activity = controller.setup().get();
		idle();
		return (SettingsActivity) activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	PreferenceFragmentCompat fragment() {
		return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Clicks the row of a preference through the fragment's RecyclerView. */
	void click(String key) {
		RecyclerView list = fragment().getListView();
		int pos = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
		assertTrue(key, pos >= 0);
		list.scrollToPosition(pos);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		list.findViewHolderForAdapterPosition(pos).itemView.performClick();
		idle();
	}

	Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Clicks key and checks the activity it starts. */
	Intent opens(String key, String className) {
		click(key);
		Intent intent = next();
		assertEquals(key, className, intent.getComponent().getClassName());
		return intent;
	}

	/** Clicks key and checks that it opens SettingsActivity with that mode. */
	void opensMode(String key, int mode) {
		assertEquals(mode, opens(key, SettingsActivity.class.getName()).getIntExtra("mode", -1));
	}

	/** Presses the positive button of the latest dialog. */
	static void ok() {
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		idle();
	}

	/** Types a value into an EditTextPreference's dialog and confirms it. */
	void edit(String key, String value) {
		click(key);
		((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText(value);
		ok();
	}

	/** Message text of the latest dialog (framework or AppCompat AlertDialog). */
	static String message() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	String str(int id) {
		return app.getString(id);
	}
}
