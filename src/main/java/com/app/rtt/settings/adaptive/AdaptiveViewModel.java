/*
 * Serves adaptive modes from the Room DAO to the UI through LiveData. Each operation runs its DAO
 * call on a new thread and publishes the result with postValue, so observers receive it on the
 * main thread. getMode loads one mode into modeData, and saveMode writes back whatever modeData
 * holds, so a mode must be loaded, and edited through its setters, before saving. When the
 * database is unavailable, every operation does nothing and nothing is posted.
 */
package com.app.rtt.settings.adaptive;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.app.realtimetracker.App_Application;
import com.lib.logger.Logger;

import java.util.List;

public class AdaptiveViewModel extends AndroidViewModel {
    private final String Tag = getClass().getName();

    /**
     * Full mode list, filled by loadAdaptiveModes; it may receive null if the DAO returns null.
     */
    private final MutableLiveData<List<AdaptiveMode>> adaptiveModesData = new MutableLiveData<>();
    /**
     * The mode being edited; saveMode reads its value.
     */
    private final MutableLiveData<AdaptiveMode> modeData = new MutableLiveData<>();
    /**
     * Receives true after each successful update; a failure posts nothing.
     */
    private final MutableLiveData<Boolean> saveData = new MutableLiveData<>();

    private final AdaptiveDatabase adaptiveDatabase;
    private AdaptiveDao adaptiveDao;

    public AdaptiveViewModel(@NonNull Application application) {
        super(application);
        adaptiveDatabase = App_Application.getInstance().getAdaptiveDatabase();

        if (adaptiveDatabase != null)
            adaptiveDao = adaptiveDatabase.adaptiveDao();
    }

    public MutableLiveData<List<AdaptiveMode>> getAdaptiveModesData() {
        return adaptiveModesData;
    }

    public MutableLiveData<AdaptiveMode> getModeData() {
        return modeData;
    }

    public MutableLiveData<Boolean> getSaveData() {
        return saveData;
    }

    public void loadAdaptiveModes() {
        if (adaptiveDao != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.v(Tag, "Start thread to load adaptive modes.", false);

                    List<AdaptiveMode> adaptiveModes = adaptiveDao.getAll();
                    Logger.v(Tag, "Loading completed. Count of modes: " + ((adaptiveModes != null) ? adaptiveModes.size() : "null"), false);

                    adaptiveModesData.postValue(adaptiveModes);
                }
            }).start();
        }
    }

    /**
     * Returns nothing; the loaded mode, possibly null, arrives later through modeData.
     */
    public void getMode(final int modeId) {
        if (adaptiveDao != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.v(Tag, "Start thread to load adaptive mode by id.", false);

                    AdaptiveMode adaptiveMode = adaptiveDao.getById(modeId);
                    Logger.v(Tag, "Loading completed.", false);

                    modeData.postValue(adaptiveMode);
                }
            }).start();
        }
    }

    public void saveMode() {
        if (adaptiveDao != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Read on the worker thread: a value posted by getMode is visible here only
                    // after the main thread has delivered it.
                    AdaptiveMode adaptiveMode = modeData.getValue();

                    if (adaptiveMode != null) {
                        Logger.v(Tag, "Start thread to save adaptive mode for id = " + adaptiveMode.getId(), false);
                        adaptiveDao.update(adaptiveMode);

                        saveData.postValue(true);
                    } else
                        Logger.v(Tag, "Save mode is failure. Mode is null.", false);
                }
            }).start();
        }
    }
}
