package com.app.rtt.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.lib.logger.Logger;

import java.util.ArrayList;

/**
 * Pending tracker events (table "events"): makeEvent records an event code and tells the listener
 * (the tracker service), which then reads a location; the codes are attached to the next packet
 * (DataProtocol takes them with takeEvents) and removed from the table.
 */
public class Events
{
	private static final String Tag = "RTT_Events";

	/** Told about each new event. */
	public interface onEventsListener
	{
		void eventNotification(int eventId);

		void onNotication(int event);
	}

	private static final Events instance = new Events();

	private volatile onEventsListener listener;

	public static Events getInstance()
	{
		return instance;
	}

	public void setListener(onEventsListener listener)
	{
		this.listener = listener;
	}

	public static void makeEvent(Context context, int trackerType, int code, String param)
	{
		ContentValues values = new ContentValues();
		values.put("tracker_type", trackerType);
		values.put("code", code);
		values.put("param", param);
		values.put("time", System.currentTimeMillis());
		SQL_DataBaseWrapper.getDatabase().insert("events", null, values);

		Logger.v(Tag, "Event " + code + " (" + param + ")", false);

		onEventsListener l = instance.listener;
		if (l != null)
			l.eventNotification(code);
	}

	public static void clearEventsTable()
	{
		SQL_DataBaseWrapper.getDatabase().delete("events", null, null);
	}

	/** Returns the codes of all pending events, oldest first, and deletes them from the table. */
	public static synchronized ArrayList<Integer> takeEvents()
	{
		SQLiteDatabase db = SQL_DataBaseWrapper.getDatabase();
		ArrayList<Integer> codes = new ArrayList<>();
		long maxId = -1;

		try (Cursor c = db.query("events", new String[]{"_id", "code"}, null, null, null, null, "_id"))
		{
			while (c.moveToNext())
			{
				maxId = c.getLong(0);
				codes.add(c.getInt(1));
			}
		}

		if (maxId >= 0)
			db.delete("events", "_id <= ?", new String[]{String.valueOf(maxId)});

		return codes;
	}
}
