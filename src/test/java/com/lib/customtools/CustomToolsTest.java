/*
 * Checks under Robolectric that CustomTools.start_alarm schedules an inexact alarm when exact
 * alarms are not permitted and an exact one when they are, that a second call with the same intent
 * and tag leaves one alarm, and that stop_alarm with that intent and tag removes it.
 */
package com.lib.customtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class CustomToolsTest
{
	@Test
	public void alarmIsExactOnlyWhenAllowedAndStopCancelsIt()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
		Intent intent = new Intent("read_intent").setPackage(ctx.getPackageName());

		ShadowAlarmManager.setCanScheduleExactAlarms(false);
		CustomTools.start_alarm(ctx, intent, "T", 13, 120);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.getWindowLengthMs());
		// The last argument acts as seconds: 120 gives a trigger about 120000 ms from now, and the
		// 5000 ms slack covers time spent between scheduling and this check.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 120_000) < 5_000);

		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		CustomTools.start_alarm(ctx, intent, "T", 13, 120);
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms.peekNextScheduledAlarm().getWindowLengthMs());

		CustomTools.stop_alarm(ctx, intent, "T");
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
