package com.app.rtt.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.lib.logger.Logger;

/** Scheduled job that sends the broadcast named by its "intent" extra to this package. */
public class JobSendBroadcast extends JobService
{
	private static final String Tag = "JobSendBroadcast";

	@Override
	public boolean onStartJob(JobParameters params)
	{
		String action = params.getExtras().getString("intent");
		if (action != null)
		{
			Logger.v(Tag, "Job broadcast " + action, false);
			sendBroadcast(new Intent(action).setPackage(getPackageName()));
		}
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params)
	{
		return false;
	}
}
