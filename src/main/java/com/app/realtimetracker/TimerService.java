/*
 * Runs timer mode as one Runnable reposted on a main-looper Handler: each tick broadcasts and
 * schedules the next, so at most one tick is pending at a time. onDestroy cancels it.
 */
package com.app.realtimetracker;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.lib.logger.Logger;

/**
 * Timer mode driver: every send interval (Commons.GetSendTime, default 10 s) broadcasts
 * "com.app.realtimetracker.timer" to the package until the service is destroyed.
 */
public class TimerService extends Service
{
	private static final String Tag = "TimerService";

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Stops repeated start commands from posting a second chain of ticks.
	 */
	private boolean running = false;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			sendBroadcast(new Intent("com.app.realtimetracker.timer").setPackage(getPackageName()));
			schedule();
		}
	};

	private void schedule()
	{
		int seconds = Commons.GetSendTime(this, PreferenceManager.getDefaultSharedPreferences(this), "10");
		// The interval is read before every tick, so a changed interval applies from the next one;
		// 10 s gives 10000 ms.
		handler.postDelayed(tick, seconds * 1000L);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (!running)
		{
			running = true;
			Logger.v(Tag, "Timer started", false);
			schedule();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Cancels the pending tick, which ends the chain.
		handler.removeCallbacks(tick);
		running = false;
		Logger.v(Tag, "Timer stopped", false);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
