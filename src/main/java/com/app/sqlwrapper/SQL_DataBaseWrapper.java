package com.app.sqlwrapper;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.app.realtimetracker.App_Application;

/**
 * Holder of the app database "rtt.db": the send queue (coords_queue), pending events, custom
 * params and the location history. The protocol cache tables of ProtocolCache live in the same
 * database and are created on demand. The database is opened for the current App_Application and
 * reopened when that instance changes.
 */
public final class SQL_DataBaseWrapper
{
	public static final String DB_NAME = "rtt.db";

	private static Helper helper;
	private static Context owner;

	private SQL_DataBaseWrapper()
	{
	}

	/** The writable app database, opened (and created) on first use. */
	public static synchronized SQLiteDatabase getDatabase()
	{
		App_Application app = App_Application.getInstance();
		if (helper == null || owner != app)
		{
			if (helper != null)
				helper.close();
			helper = new Helper(app);
			owner = app;
		}
		return helper.getWritableDatabase();
	}

	/** Number of rows of the table. */
	public static long GetCount(String table)
	{
		return DatabaseUtils.queryNumEntries(getDatabase(), table);
	}

	/** Runs one SQL statement that returns no data. */
	public static void ExecuteQuery(String sql)
	{
		getDatabase().execSQL(sql);
	}

	private static final class Helper extends SQLiteOpenHelper
	{
		Helper(Context context)
		{
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE IF NOT EXISTS coords_queue( _id integer primary key autoincrement, coord_string text not null);");
			db.execSQL("CREATE TABLE IF NOT EXISTS events(_id integer primary key autoincrement, tracker_type integer, code integer, param text, time integer)");
			db.execSQL("CREATE TABLE IF NOT EXISTS params(_id integer primary key autoincrement, name text, value text)");
			db.execSQL("CREATE TABLE IF NOT EXISTS location_history(_id integer primary key autoincrement, time integer, lat real, lon real, accuracy real, speed real)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}
}
