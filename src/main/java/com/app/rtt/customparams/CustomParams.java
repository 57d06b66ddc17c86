package com.app.rtt.customparams;

import com.app.sqlwrapper.SQL_DataBaseWrapper;

/**
 * Pending custom parameters (table "params") with the listener (the tracker service) that reads a
 * location when a parameter is added. Offline mode clears the table.
 */
public class CustomParams
{
	/** Told when a custom parameter is added. */
	public interface onParamsListener
	{
		void paramNotification();
	}

	private static final CustomParams instance = new CustomParams();

	private volatile onParamsListener listener;

	public static CustomParams getInstance()
	{
		return instance;
	}

	public void setListener(onParamsListener listener)
	{
		this.listener = listener;
	}

	public static void clearParamsTable()
	{
		SQL_DataBaseWrapper.getDatabase().delete("params", null, null);
	}
}
