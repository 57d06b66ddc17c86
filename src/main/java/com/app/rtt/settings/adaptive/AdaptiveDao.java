package com.app.rtt.settings.adaptive;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

/**
 * Room access to the adaptive modes. Every call blocks, so callers run it off the main thread.
 */
@Dao
public interface AdaptiveDao {
    /** Ordered by id, so the first preset inserted (pedestrian) comes first. */
    @Query("SELECT * FROM premodes ORDER BY id")
    List<AdaptiveMode> getAll();

    @Query("SELECT * FROM premodes WHERE id = :id")
    AdaptiveMode getById(int id);

    @Update
    void update(AdaptiveMode mode);

    @Insert
    void insert(AdaptiveMode mode);
}
