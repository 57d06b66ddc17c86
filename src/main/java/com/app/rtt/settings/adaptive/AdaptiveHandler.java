/*
 * Decides which incoming location fixes become saved track points, using the thresholds of an
 * adaptive mode: bearing change, acceleration, speed, distance and elapsed time. The caller feeds
 * fixes through setLocation and sensor acceleration through setAcceleration, then asks isAccepted
 * whether the newest fix should be kept. setLocation measures the turn and the distance against
 * the reference fix. About every five minutes of fix time, it also switches to the mode whose
 * speed threshold lies closest below the average recorded speed. loadAdaptiveModes fills the mode
 * list on a background thread; until a current mode exists, setLocation skips every check and
 * isAccepted returns false.
 */
package com.app.rtt.settings.adaptive;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.App_Application;
import com.lib.logger.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class AdaptiveHandler {
    private final String Tag = getClass().getName();

    /**
     * Modes read from the database; the first loaded one becomes current, and the five-minute
     * check searches the whole list for a replacement.
     */
    private final List<AdaptiveMode> list;
    private AdaptiveMode currentMode;
    /**
     * Newest fix; the fields below compare it with oldLocation, which is the reference fix.
     */
    private Location location;
    /**
     * Reference fix, the last accepted point. isAccepted sets it to null after accepting, and the
     * next setLocation promotes the accepted fix back into it.
     */
    private Location oldLocation;
    /**
     * Fix time in milliseconds at which the current averaging window began; 0 means no window has
     * started.
     */
    private long modeTime = 0;
    /**
     * Bearing difference in degrees between location and oldLocation, folded into 0..180.
     */
    private int fAngle = 0;
    private float acceleration = 0;

    /**
     * Metres between location and oldLocation, rounded up to a whole number.
     */
    private int localDistance = 0;
    private final Context context;
    /**
     * Speeds in km/h sampled during the current five-minute window.
     */
    private final ArrayList<Double> speedList;
    private final SharedPreferences preferences;
    /**
     * Stays true until the first point is accepted, so the first complete evaluation is always
     * saved.
     */
    private boolean firststart;

    private OnAdaptiveModeChanged onAdaptiveModeChanged;

    public AdaptiveHandler(Context context) {
        this.context = context;
        this.list = new ArrayList<>();
        this.speedList = new ArrayList<>();

        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

        firststart = true;
    }

    public boolean isAdaptiveModeEnabled() {
        // A missing preference defaults to "0", so adaptive mode counts as enabled until another
        // collection type is stored.
        return preferences.getString("pref_sbor_type", "0").equals("0");
    }

    public Location getLocation() {
        return this.location;
    }

    public void setLocation(Location newLocation) {
        // oldLocation is filled only while it is null, so it stays on the last accepted fix while
        // newer fixes replace location. On the very first call it receives null, because location
        // is still unset.
        if (this.oldLocation == null)
            this.oldLocation = this.location;
        this.location = newLocation;

        // Mode checks need both a current mode and a non-empty list, which normally means
        // loadAdaptiveModes has finished.
        if (currentMode == null || list.size() == 0)
            Logger.v(Tag, "Check current adaptive mode on conformity was failure. Modes is null.", false);
        else {
            Logger.v(Tag, "Check current adaptive mode on conformity", true);
            checkAdaptiveMode();
        }
    }

    public void setAcceleration(float acceleration) {
        this.acceleration = acceleration;
    }

    public AdaptiveMode getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(AdaptiveMode currentMode) {
        this.currentMode = currentMode;
    }

    /**
     * Accepts on three triggers, checked in order: a turn sharper than the mode angle while
     * acceleration and speed both exceed the mode limits; distance above the mode distance; or
     * more whole seconds than the mode time since the reference fix. It also accepts the first
     * evaluation after start. The first if-chain only logs which trigger fired, and the second
     * makes the decision.
     */
    public boolean isAccepted() {
        if (oldLocation == null || location == null || currentMode == null) {
            return false;
        } else {
            if (fAngle > currentMode.getAngle() &&
                    acceleration > currentMode.getAcceleration() &&
                    (location.getSpeed() * 3.6) > currentMode.getSpeed()) {
                Logger.i(Tag, "Save track point adaptive. " +
                                "Speed:" + Math.round(location.getSpeed() * 3.6) + "; " +
                                "acceleration:" + acceleration + "; " +
                                "angle:" + Math.round(location.getBearing()) + "; " +
                                "difference:" + fAngle + "; " +
                                "distance:" + localDistance + "; " +
                                "time:" +  ((location.getTime() - oldLocation.getTime()) / 1000),
                        true);
            } else if (localDistance > currentMode.getDistance()) {
                Logger.i(Tag, "Save track point distance. " +
                                "Speed:" + Math.round(location.getSpeed() * 3.6) + "; " +
                                "acceleration:" + acceleration + "; " +
                                "angle:" + Math.round(location.getBearing()) + "; " +
                                "difference:" + fAngle + "; " +
                                "distance:" + localDistance + "; " +
                                "time:" +  ((location.getTime() - oldLocation.getTime()) / 1000),
                        true);
            } else if (((location.getTime() - oldLocation.getTime()) / 1000) > currentMode.getTime()) {
                Logger.i(Tag, "Save track point time. " +
                                "Speed:" + Math.round(location.getSpeed() * 3.6) + "; " +
                                "acceleration:" + acceleration + "; " +
                                "angle:" + Math.round(location.getBearing()) + "; " +
                                "difference:" + fAngle + "; " +
                                "distance:" + localDistance + "; " +
                                "time:" +  ((location.getTime() - oldLocation.getTime()) / 1000),
                        true);
            } else if (firststart)
                Logger.i(Tag, "Save track point first. " +
                                "Speed:" + Math.round(location.getSpeed() * 3.6) + "; " +
                                "acceleration:" + acceleration + "; " +
                                "angle:" + Math.round(location.getBearing()) + "; " +
                                "difference:" + fAngle,
                        true);

            // Example with car-mode defaults (angle 5, acceleration 1, speed 15): a 10 degree turn
            // with acceleration 2 at 5 m/s (18 km/h) passes. The same turn at 4 m/s (14.4 km/h)
            // fails and falls through to the distance and time tests.
            if (fAngle > currentMode.getAngle() &&
                    acceleration > currentMode.getAcceleration() &&
                    (location.getSpeed() * 3.6) > currentMode.getSpeed()) {
                // Resetting distance and clearing oldLocation makes the accepted fix the reference
                // for the next setLocation. Clearing firststart stops the unconditional first
                // save.
                localDistance = 0;
                oldLocation = null;
                firststart = false;
                return true;
            }
            else if (localDistance > currentMode.getDistance() ||
                    ((location.getTime() - oldLocation.getTime()) / 1000) > currentMode.getTime() ||
                    firststart) {
                localDistance = 0;
                oldLocation = null;
                firststart = false;
                return true;
            }
            else
                return false;
        }
    }

    /**
     * Called from setLocation right after location is assigned. When there is no reference fix
     * yet, fAngle and localDistance keep their earlier values.
     */
    private void checkAdaptiveMode() {
        if (location != null && oldLocation != null) {
            // Example: bearings 350 and 10 give 340, which the fold below turns into 20.
            fAngle = (int) Math.abs(location.getBearing() - oldLocation.getBearing());
            // distanceTo yields float metres; rounding up to scale 0 turns 12.1 into 13.
            localDistance = new BigDecimal(location.distanceTo(oldLocation)).setScale(0, RoundingMode.UP).intValue();
        }

        if (fAngle > 180)
            fAngle = 360 - fAngle;

        Logger.v(Tag, "Speed:" + Math.round(location.getSpeed() * 3.6) + "; " +
                "acceleration:" + acceleration + "; " +
                "angle:" + Math.round(location.getBearing()) + "; " +
                "difference of angle:" + fAngle,
                true);

        // The first fix seen starts the first averaging window.
        if (modeTime == 0)
            modeTime = location.getTime();

        // Every 5 minutes pick the mode whose speed is closest below the average speed
        if (location.getTime() - modeTime >= 300000) {
            // A window with no speed samples just restarts, and the mode stays unchanged.
            if (speedList.size() != 0) {
                double averageSpeed = getAvgSpeed();
                // Starts above any realistic gap, so the first mode whose speed lies below the
                // average is taken.
                double deviation = 10000;
                AdaptiveMode modeByDeviation = null;

                if (list != null) {
                    for (AdaptiveMode mode : list) {
                        // Only modes strictly below the average qualify, and on an equal gap the
                        // earlier mode in the list wins. Example with speeds 3, 5, 15 and 200: an
                        // average of 20 km/h picks 15 (gap 5). An average of 3 or less picks none,
                        // so the mode stays.
                        if (averageSpeed > mode.getSpeed() && deviation > Math.abs(mode.getSpeed() - averageSpeed)) {
                            deviation = Math.abs(mode.getSpeed() - averageSpeed);
                            modeByDeviation = mode;
                        }
                    }

                    // Modes are compared by database id, so reselecting the current mode logs no
                    // change and fires no callback.
                    if (modeByDeviation == null || (modeByDeviation.getId() == currentMode.getId())) {
                        Logger.v(Tag,
                                "Adaptive mode not changed. Average speed: " + averageSpeed + "Adaptive mode name is " +
                                        currentMode.getName(context) + "\n" +
                                        "Angle: " + currentMode.getAngle() + "\n" +
                                        "Acceleration: " + currentMode.getAcceleration() + "\n" +
                                        "Speed: " + currentMode.getSpeed() + "\n" +
                                        "Time: " + currentMode.getTime() + "\n" +
                                        "Distance: " + currentMode.getDistance(),
                                true);
                    } else {
                        currentMode = modeByDeviation;
                        Logger.v(Tag,
                                "Adaptive mode was changed. Average speed: " + averageSpeed + "Adaptive mode name is " +
                                        currentMode.getName(context) + "\n" +
                                        "Angle: " + currentMode.getAngle() + "\n" +
                                        "Acceleration: " + currentMode.getAcceleration() + "\n" +
                                        "Speed: " + currentMode.getSpeed() + "\n" +
                                        "Time: " + currentMode.getTime() + "\n" +
                                        "Distance: " + currentMode.getDistance(),
                                true);

                        // The listener hears only about real changes.
                        if (onAdaptiveModeChanged != null)
                            onAdaptiveModeChanged.onModeChanged(currentMode);
                    }
                }

                speedList.clear();
            }

            // The window restarts from this fix whether or not a mode was evaluated.
            modeTime = location.getTime();
        }

        // Sampling happens after the window check, so the fix that closes a window opens the next
        // one. Speeds above 1 km/h are always kept; speeds in (0, 1] are kept only while
        // acceleration is positive, and zero is never kept.
        if ((location.getSpeed() * 3.6) > 1)
            speedList.add(location.getSpeed() * 3.6);
        else if (location.getSpeed() * 3.6 > 0 && (location.getSpeed() * 3.6) <= 1 && acceleration > 0) {
            speedList.add(location.getSpeed() * 3.6);
        }
    }

    /**
     * Arithmetic mean in km/h; its only caller first checks that the list is not empty.
     */
    private double getAvgSpeed() {
        double sum = 0;
        for(double speed : speedList) {
            sum += speed;
        }

        return sum / speedList.size();
    }

    public void setOnAdaptiveModeChanged(OnAdaptiveModeChanged onAdaptiveModeChanged) {
        this.onAdaptiveModeChanged = onAdaptiveModeChanged;
    }

    public void loadAdaptiveModes() {
        // Does nothing when the database or its DAO is unavailable.
        final AdaptiveDatabase adaptiveDatabase = App_Application.instance.getAdaptiveDatabase();
        final AdaptiveDao adaptiveDao = (adaptiveDatabase != null) ? adaptiveDatabase.adaptiveDao() : null;

        if (adaptiveDao != null) {
            // The DAO query runs off the calling thread. Results are appended to the list, and the
            // first element of the list becomes the current mode.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.v(Tag, "Start thread to load adaptive modes.", false);

                    List<AdaptiveMode> adaptiveModes = adaptiveDao.getAll();
                    if (adaptiveModes != null) {
                        list.addAll(adaptiveModes);

                        Logger.v(Tag, "Loading completed. Count of modes: " + ((list != null) ? list.size() : "null"), false);
                        if (list.size() != 0)
                            currentMode = list.get(0);
                    }
                }
            }).start();
        }
    }
}
