package com.app.rtt.settings.adaptive;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * Room database "adaptive.db" holding the adaptive modes (table "premodes"). Built and filled with
 * the presets by App_Application.getAdaptiveDatabase().
 */
@Database(entities = {AdaptiveMode.class}, version = 1, exportSchema = false)
public abstract class AdaptiveDatabase extends RoomDatabase {
    public abstract AdaptiveDao adaptiveDao();
}
