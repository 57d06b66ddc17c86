/*
 * Checks Commons' static helpers against the real default preferences: the minimum and effective
 * send intervals, whether a send is due, the flags parsed from the app pincode, and the text for
 * tracker-parameter error codes. Each test writes its preferences with commit() before calling a
 * helper, so the helper reads them at once.
 */
package com.app.realtimetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Send-time, send-due, pincode and error-text rules of Commons. */
@RunWith(RobolectricTestRunner.class)
public class CommonsTest
{
	/**
	 * Robolectric gives a fresh application per test, so these preferences start empty in each
	 * test.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

	@Test
	public void minSendTimeIsTheCollectInterval()
	{
		// The interval comes from the second argument: "30" gives 30, and a non-numeric "x" gives
		// 0.
		assertEquals(30, Commons.GetMinSendTime("5", "30"));
		assertEquals(0, Commons.GetMinSendTime("5", "x"));
		prefs.edit().putString("send_interval_custom", "30").commit();
		// With send_interval_custom at 30, mode 4 gives 30 for "10" and for the unparsable "abc",
		// but 0 for "60".
		assertEquals(30, Commons.GetMinSendTime("10", 4, prefs));
		assertEquals(0, Commons.GetMinSendTime("60", 4, prefs));
		assertEquals(30, Commons.GetMinSendTime("abc", 4, prefs));
	}

	@Test
	public void sendTimeFallsBackAndIsAtLeastOne()
	{
		prefs.edit().putString("send_interval_custom", "abc").commit();
		// An unparsable custom interval falls back to the passed "10".
		assertEquals(10, Commons.GetSendTime(ctx, prefs, "10"));
		prefs.edit().putString("send_interval_custom", "0").commit();
		// A custom interval of 0 is raised to the floor of 1.
		assertEquals(1, Commons.GetSendTime(ctx, prefs, "10"));
	}

	@Test
	public void checkSendWaitsForCustomInterval()
	{
		// With empty preferences a send is due.
		assertTrue(Commons.check_send(ctx, prefs));
		prefs.edit().putBoolean("custom_send_all", true).putString("custom_send_time_all", "60")
				.putLong("last_send_time", System.currentTimeMillis()).commit();
		// custom_send_time_all is 60 s and the last send was just now, so no send is due yet.
		assertFalse(Commons.check_send(ctx, prefs));
		// 61000 ms is one second past the 60 s interval, so a send is due again.
		prefs.edit().putLong("last_send_time", System.currentTimeMillis() - 61000).commit();
		assertTrue(Commons.check_send(ctx, prefs));
	}

	@Test
	public void pincodeFlags()
	{
		assertFalse(new Commons.PincodeParams(ctx).isSettingsDeny());
		assertEquals(0, new Commons.PincodeParams(ctx).getLinkDeny());
		prefs.edit().putString("apppass", "123401010").commit();
		// The same pincode string turns on both the settings lock and link flag 1.
		assertTrue(new Commons.PincodeParams(ctx).isSettingsDeny());
		assertEquals(1, new Commons.PincodeParams(ctx).getLinkDeny());
	}

	@Test
	public void tparamErrorTexts()
	{
		assertEquals(ctx.getString(R.string.core_tparam_err_login), Commons.getTparamError(ctx, 1001));
		// A code with no known text falls back to "Error " followed by the number.
		assertEquals("Error 77", Commons.getTparamError(ctx, 77));
	}
}
