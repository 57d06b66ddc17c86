package com.app.realtimetracker;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.app.rtt.settings.adaptive.AdaptiveDatabase;
import com.app.rtt.settings.adaptive.AdaptiveMode;

/**
 * Application of the tracker: holds the process-wide instance, the lazily built Room database of
 * adaptive modes ("adaptive.db"), the last location save time and whether the UI is in front.
 */
public class App_Application extends Application
{
	public static App_Application instance;

	private volatile AdaptiveDatabase adaptiveDatabase;
	private long saveTime = -1;
	private boolean appStart = false;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}

	public static App_Application getInstance()
	{
		return instance;
	}

	/**
	 * Builds "adaptive.db" on first use; on first creation the four preset modes are inserted off the
	 * main thread in one transaction, so a reader finds none or all four.
	 */
	public synchronized AdaptiveDatabase getAdaptiveDatabase()
	{
		if (adaptiveDatabase == null)
		{
			adaptiveDatabase = Room.databaseBuilder(this, AdaptiveDatabase.class, "adaptive.db")
					.addCallback(new RoomDatabase.Callback()
					{
						@Override
						public void onCreate(@NonNull SupportSQLiteDatabase db)
						{
							super.onCreate(db);
							new Thread(() -> getAdaptiveDatabase().runInTransaction(() -> {
								AdaptiveMode.initFirstDbModes();
							})).start();
						}
					})
					.build();
		}
		return adaptiveDatabase;
	}

	public void setSaveTime(long time)
	{
		saveTime = time;
	}

	public boolean isAppStart()
	{
		return appStart;
	}

	public void setAppStart(boolean start)
	{
		appStart = start;
	}
}
