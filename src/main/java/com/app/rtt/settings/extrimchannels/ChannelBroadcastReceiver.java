/*
 * For the clear-queue action only, runs the server request on a new thread and keeps the broadcast
 * alive with goAsync until that thread ends.
 */
package com.app.rtt.settings.extrimchannels;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.app.rtt.gcm.GCMIntentService;
import com.lib.logger.Logger;

/**
 * Delete action of the channel-error notification: asks the account server to drop the queued
 * channel messages (cmd "41") and removes the notification.
 */
public class ChannelBroadcastReceiver extends BroadcastReceiver
{
	private static final String Tag = "ChannelBroadcastReceiver";
	public static final String ACTION_CLEAR_QUEUE = "com.app.rtt.clear_queue";
	private static final int NOTIFICATION_ID = 99999;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (!ACTION_CLEAR_QUEUE.equals(intent.getAction()))
			return;
		// The application context outlives this receiver call, so the thread uses it rather than
		// the passed context.
		Context app = context.getApplicationContext();
		PendingResult pending = goAsync();
		new Thread(() -> {
			try
			{
				String answer = GCMIntentService.connect_to_lgt(app, "41", null);
				Logger.i(Tag, "clear queue: " + answer, true);
				NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
				if (nm != null)
					nm.cancel(NOTIFICATION_ID);
			}
			finally
			{
				// finish runs even if the request throws, so the system is always told the
				// broadcast is done.
				pending.finish();
			}
		}).start();
	}
}
