package com.app.realtimetracker;

import android.content.Context;

/**
 * What a tracker start needs: the context, the caller's log tag and the event parameter logged
 * with the start ("0" by default).
 */
public class StartSettings
{
	private final Context context;
	private final String tag;
	private String eventParam = "0";

	public StartSettings(Context context, String tag)
	{
		this.context = context;
		this.tag = tag;
	}

	public void setEventParam(String eventParam)
	{
		this.eventParam = eventParam;
	}

	public Context getContext()
	{
		return context;
	}

	public String getTag()
	{
		return tag;
	}

	public String getEventParam()
	{
		return eventParam;
	}
}
