/*
 * Reports whether a given service is in the ActivityManager's running list.
 * Commons.SendCoordToServiceSend uses it to decide between nudging Service_Send by broadcast and
 * starting it.
 */
package com.app.realtimetracker;

import android.app.ActivityManager;
import android.content.Context;

/** Asks the ActivityManager whether a service of a package is running. */
public final class Service_Manager
{
	private Service_Manager() {}

	@SuppressWarnings("deprecation")
	public static boolean isServiceRunning(Context context, String packageName, String className)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null)
			return false;
		// Integer.MAX_VALUE as the limit keeps the list from being cut short. On API 26 and up the
		// call returns only the caller's own services, which is enough for this package.
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE))
		{
			if (info.service.getPackageName().equals(packageName) && info.service.getClassName().equals(className))
				return true;
		}
		return false;
	}
}
