package com.app.rtt.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.app.realtimetracker.R;
import com.app.rtt.events.Events;

/**
 * Home-screen widget SOS: its provider info (res/xml/widget_sos_info.xml) shows layout set_widget_sos.
 * A press records the SOS event 106, which the running tracker sends with the next fix and to the channels.
 */
public class Widget_SOS extends AppWidgetProvider
{
	private static final String SOS_ACTION = "com.app.rtt.widget_sos";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.set_widget_sos);
		views.setOnClickPendingIntent(R.id.set_widget_sos_text, getClickIntent(context, Widget_SOS.class, SOS_ACTION));
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);
		if (SOS_ACTION.equals(intent.getAction()))
			Events.makeEvent(context, 4, 106, "0");
	}

	/** A broadcast to the widget's own provider with the action. */
	static PendingIntent getClickIntent(Context context, Class<?> provider, String action)
	{
		Intent intent = new Intent(context, provider).setAction(action).setPackage(context.getPackageName());
		return PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
	}
}
