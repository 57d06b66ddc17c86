package com.app.rtt.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.realtimetracker.StartSettings;

/**
 * Home-screen widget Buttons: its provider info (res/xml/widget_buttons_info.xml) shows layout set_widget_buttons.
 * Its button starts the tracker when it is stopped and stops it when it runs, as the main screen's Start/Stop does;
 * it shows Start or Stop, refreshed on each tracker state broadcast.
 */
public class Widget_Buttons extends AppWidgetProvider
{
	private static final String Tag = "Widget_Buttons";
	private static final String START_STOP_ACTION = "com.app.rtt.widget_start_stop";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		appWidgetManager.updateAppWidget(appWidgetIds, getViews(context));
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);
		if (START_STOP_ACTION.equals(intent.getAction()))
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (prefs.getInt("Service_start_type", 0) != 0)
				Commons.StopTracker(context, true, Tag, "0");
			else
				Commons.startTracker(prefs, new StartSettings(context, Tag));
		}
		else if (!"com.app.rtt.updatestate".equals(intent.getAction()))
			return;
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, Widget_Buttons.class)));
	}

	/** The button with Stop while the tracker runs, else Start. */
	private static RemoteViews getViews(Context context)
	{
		boolean running = PreferenceManager.getDefaultSharedPreferences(context).getInt("Service_start_type", 0) != 0;
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.set_widget_buttons);
		views.setTextViewText(R.id.set_widget_buttons_text, context.getString(running ? R.string.core_stop : R.string.core_start));
		views.setOnClickPendingIntent(R.id.set_widget_buttons_text, Widget_SOS.getClickIntent(context, Widget_Buttons.class, START_STOP_ACTION));
		return views;
	}
}
