/*
 * Room entity for the "premodes" table, holding one set of track-point thresholds: angle,
 * acceleration, speed in km/h, time in seconds and distance in metres. Four presets are identified
 * by nameId. getInstance, setDefault and equalDefault each repeat the same default values, so a
 * changed default has to be changed in all three. initFirstDbModes writes one row per preset into
 * the database. nameId also selects the icon and the display name.
 */
package com.app.rtt.settings.adaptive;

import android.content.Context;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.R;

@Entity(tableName = "premodes")
public class AdaptiveMode {
    /**
     * Preset numbers, stored in nameId and used directly as indexes into the
     * adaptive_premodes_names string array.
     */
    public static final int
            MODE_PEDESTRIAN = 0,
            MODE_BIKE = 1,
            MODE_CAR = 2,
            MODE_AIRPLANE = 3;

    /**
     * Selects which threshold equalDefault compares with its preset default.
     */
    public static final int FIELD_ANGLE = 0,
            FIELD_SPEED = 1,
            FIELD_ACCELERATION = 2,
            FIELD_TIME = 3,
            FIELD_DISTANCE = 4;

    /**
     * Assigned by Room on insert; AdaptiveHandler tells modes apart by this id.
     */
    @PrimaryKey(autoGenerate = true)
    protected int id;

    /**
     * The "name" column stores the preset number, not text; getName turns it into a display
     * string.
     */
    @ColumnInfo(name = "name")
    protected int nameId;

    @ColumnInfo(name = "angle")
    protected int angle;
    @ColumnInfo(name = "acceleration")
    protected int acceleration;
    @ColumnInfo(name = "speed") // in km/h
    protected int speed;
    @ColumnInfo(name = "time") // in seconds
    protected int time;
    @ColumnInfo(name = "distance") // in meters
    protected int distance;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNameId() {
        return nameId;
    }

    public void setNameId(int nameId) {
        this.nameId = nameId;
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public int getAcceleration() {
        return acceleration;
    }

    public void setAcceleration(int acceleration) {
        this.acceleration = acceleration;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    /**
     * Returns an unsaved mode whose id stays 0, which lets Room generate the key on insert. An
     * unknown preset number still sets nameId but leaves every threshold at 0.
     */
    public static AdaptiveMode getInstance(int adaptivePremod) {
        AdaptiveMode adaptiveMode = new AdaptiveMode();
        adaptiveMode.setNameId(adaptivePremod);

        switch (adaptivePremod) {
            case MODE_PEDESTRIAN: {
                adaptiveMode.setAngle(3);
                adaptiveMode.setAcceleration(1);
                adaptiveMode.setSpeed(3);
                adaptiveMode.setTime(10);
                adaptiveMode.setDistance(50);
            }
            break;
            case MODE_BIKE: {
                adaptiveMode.setAngle(3);
                adaptiveMode.setAcceleration(1);
                adaptiveMode.setSpeed(5);
                adaptiveMode.setTime(20);
                adaptiveMode.setDistance(500);
            }
            break;
            case MODE_CAR: {
                adaptiveMode.setAngle(5);
                adaptiveMode.setAcceleration(1);
                adaptiveMode.setSpeed(15);
                adaptiveMode.setTime(40);
                adaptiveMode.setDistance(1000);
            }
            break;
            case MODE_AIRPLANE: {

                adaptiveMode.setAngle(3);
                adaptiveMode.setAcceleration(1);
                adaptiveMode.setSpeed(200);
                adaptiveMode.setTime(120);
                adaptiveMode.setDistance(50000);
            }
            break;
        }

        return adaptiveMode;
    }

    /**
     * Restores the thresholds of the preset named by nameId, leaving id and nameId as they are; an
     * unknown nameId changes nothing.
     */
    public void setDefault() {
        switch (nameId) {
            case MODE_PEDESTRIAN: {
                setAngle(3);
                setAcceleration(1);
                setSpeed(3);
                setTime(10);
                setDistance(50);
            }
            break;
            case MODE_BIKE: {
                setAngle(3);
                setAcceleration(1);
                setSpeed(5);
                setTime(20);
                setDistance(500);
            }
            break;
            case MODE_CAR: {
                setAngle(5);
                setAcceleration(1);
                setSpeed(15);
                setTime(40);
                setDistance(1000);
            }
            break;
            case MODE_AIRPLANE: {
                setAngle(3);
                setAcceleration(1);
                setSpeed(200);
                setTime(120);
                setDistance(50000);
            }
            break;
        }
    }

    /**
     * Inserts presets 0 to 3 in order through the DAO on the caller's thread. Returns false only
     * when the database or DAO is unavailable.
     */
    public static boolean initFirstDbModes() {
        boolean result = false;
        AdaptiveDatabase adaptiveDatabase = App_Application.getInstance().getAdaptiveDatabase();

        AdaptiveDao adaptiveDao = (adaptiveDatabase != null) ? adaptiveDatabase.adaptiveDao() : null;
        if (adaptiveDao != null) {
            for(int i = 0; i < 4; i++)
                adaptiveDao.insert(AdaptiveMode.getInstance(i));

            result = true;
        }

        return result;
    }

    /**
     * Returns 0, not a drawable, for an unknown nameId.
     */
    public int getImageResource() {
        int imageResId = 0;

        switch (nameId) {
            case MODE_PEDESTRIAN: {
                imageResId = R.drawable.ic_man;
            }
            break;
            case MODE_BIKE: {
                imageResId = R.drawable.ic_bike;
            }
            break;
            case MODE_CAR: {
                imageResId = R.drawable.ic_car;
            }
            break;
            case MODE_AIRPLANE: {
                imageResId = R.drawable.ic_air;
            }
            break;
        }

        return imageResId;
    }

    public String getName(Context context) {
        // nameId indexes the array directly, so the array order must match the preset numbers.
        String[] premodesNames = context.getResources().getStringArray(R.array.adaptive_premodes_names);

        return (premodesNames != null) ? premodesNames[nameId] : "";
    }

    /**
     * Builds a display label: the localised field name, ": " and the raw number, with no unit.
     */
    public String getAngleString(Context context) {
        return context.getString(R.string.pref_item_adaptive_angle) + ": " +
                angle;
    }

    public String getSpeedString(Context context) {
        return context.getString(R.string.pref_item_adaptive_speed) + ": " +
                speed;
    }

    public String getAccelerationString(Context context) {
        return context.getString(R.string.pref_item_adaptive_acceleration) + ": " +
                acceleration;
    }

    public String getTimeString(Context context) {
        return context.getString(R.string.pref_item_adaptive_time) + ": " +
                time;
    }

    public String getDistanceString(Context context) {
        return context.getString(R.string.pref_item_adaptive_distance) + ": " +
                distance;
    }

    /**
     * Reports whether one threshold still holds its preset default, for example a car mode with
     * time 40 gives true for FIELD_TIME and false after the time is set to 60. An unknown nameId
     * or field gives false.
     */
    public boolean equalDefault(int field) {
        boolean result = false;

        switch (nameId) {
            case MODE_PEDESTRIAN: {
                switch (field) {
                    case FIELD_ANGLE:
                        result = (angle == 3);
                        break;
                    case FIELD_SPEED:
                        result = (speed == 3);
                        break;
                    case FIELD_ACCELERATION:
                        result = (acceleration == 1);
                        break;
                    case FIELD_TIME:
                        result = (time == 10);
                        break;
                    case FIELD_DISTANCE:
                        result = (distance == 50);
                        break;
                }
            } break;
            case MODE_BIKE: {
                switch (field) {
                    case FIELD_ANGLE:
                        result = (angle == 3);
                        break;
                    case FIELD_SPEED:
                        result = (speed == 5);
                        break;
                    case FIELD_ACCELERATION:
                        result = (acceleration == 1);
                        break;
                    case FIELD_TIME:
                        result = (time == 20);
                        break;
                    case FIELD_DISTANCE:
                        result = (distance == 500);
                        break;
                }
            } break;
            case MODE_CAR: {
                switch (field) {
                    case FIELD_ANGLE:
                        result = (angle == 5);
                        break;
                    case FIELD_SPEED:
                        result = (speed == 15);
                        break;
                    case FIELD_ACCELERATION:
                        result = (acceleration == 1);
                        break;
                    case FIELD_TIME:
                        result = (time == 40);
                        break;
                    case FIELD_DISTANCE:
                        result = (distance == 1000);
                        break;
                }
            } break;
            case MODE_AIRPLANE: {
                switch (field) {
                    case FIELD_ANGLE:
                        result = angle == 3;
                        break;
                    case FIELD_SPEED:
                        result = speed == 200;
                        break;
                    case FIELD_ACCELERATION:
                        result = acceleration == 1;
                        break;
                    case FIELD_TIME:
                        result = time == 120;
                        break;
                    case FIELD_DISTANCE:
                        result = distance == 50000;
                        break;
                }
            } break;
        }

        return result;
    }
}
