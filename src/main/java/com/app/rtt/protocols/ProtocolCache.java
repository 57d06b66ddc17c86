package com.app.rtt.protocols;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.app.sqlwrapper.SQL_DataBaseWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cache of packets waiting for the secondary server: one table per protocol ("wialon", "mt_60",
 * "tk_102", "gl_200"; columns _id, data) in the app database, created on demand.
 * The first int argument of the methods is the kind of database that holds the cache; APP_DATABASE
 * (SQL_DataBaseWrapper) is the only kind this app has, so every caller passes it.
 */
public final class ProtocolCache
{
	public static final int APP_DATABASE = 2;

	/** Table names by protocol number (0 Wialon IPS, 1 MT60, 2 TK102, 3 GL200). */
	private static final List<String> TABLES = Arrays.asList("wialon", "mt_60", "tk_102", "gl_200");

	/** One cached packet. */
	public static class Cache
	{
		public long id;
		public String data;
	}

	private ProtocolCache()
	{
	}

	/** The cache table of a protocol number, "" for an unknown one. */
	public static String tableOf(int protocol)
	{
		return protocol >= 0 && protocol < TABLES.size() ? TABLES.get(protocol) : "";
	}

	/** Opens the database of the kind and makes sure the (known) table exists. */
	private static SQLiteDatabase table(int dbKind, String table)
	{
		if (!TABLES.contains(table))
			throw new IllegalArgumentException("Unknown cache table " + table);
		SQLiteDatabase db = SQL_DataBaseWrapper.getDatabase();
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + "(_id integer primary key autoincrement, data text)");
		return db;
	}

	public static void insertCaheItem(int dbKind, String table, String data)
	{
		ContentValues values = new ContentValues();
		values.put("data", data);
		table(dbKind, table).insert(table, null, values);
	}

	public static boolean isTableExists(String table)
	{
		return DatabaseUtils.longForQuery(SQL_DataBaseWrapper.getDatabase(),
				"SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?", new String[]{table}) > 0;
	}

	public static long getCacheCount(int dbKind, String table)
	{
		return DatabaseUtils.queryNumEntries(table(dbKind, table), table);
	}

	public static void dropCacheTable(int dbKind, String table)
	{
		if (!TABLES.contains(table))
			throw new IllegalArgumentException("Unknown cache table " + table);
		SQL_DataBaseWrapper.getDatabase().execSQL("DROP TABLE IF EXISTS " + table);
	}

	public static void deleteAllCacheItems(int dbKind, String table)
	{
		table(dbKind, table).delete(table, null, null);
	}

	/** All cached packets of the table, oldest first; never null. */
	public static ArrayList<Cache> getAllCacheItems(int dbKind, String table)
	{
		ArrayList<Cache> list = new ArrayList<>();
		try (Cursor c = table(dbKind, table).query(table, new String[]{"_id", "data"}, null, null, null, null, "_id"))
		{
			while (c.moveToNext())
			{
				Cache cache = new Cache();
				cache.id = c.getLong(0);
				cache.data = c.getString(1);
				list.add(cache);
			}
		}
		return list;
	}

	/** Deletes the given rows (by id). */
	public static void deleteCacheItems(int dbKind, String table, ArrayList<Cache> items)
	{
		SQLiteDatabase db = table(dbKind, table);
		db.beginTransaction();
		try
		{
			for (Cache cache : items)
				db.delete(table, "_id=?", new String[]{String.valueOf(cache.id)});
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}
}
