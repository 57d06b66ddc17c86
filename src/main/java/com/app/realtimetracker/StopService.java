package com.app.realtimetracker;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Target of the notifications' "Stop" action: stops the tracker and resets the start type. */
public class StopService extends Service
{
	private static final String Tag = "StopService";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Commons.StopTracker(this, true, Tag, "0");
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
