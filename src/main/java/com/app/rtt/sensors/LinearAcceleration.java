/*
 * Keeps at most one registration with the linear acceleration sensor in static fields and reports
 * the length of each reading's x, y, z vector to the caller's listener. startListening drops any
 * earlier registration first, isListening tells whether one is active, and stopListening
 * unregisters it. All three synchronize on the class, so the shared fields change together.
 */
package com.app.rtt.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lib.logger.Logger;

/**
 * Listens to the linear acceleration sensor and hands the magnitude of each reading (m/s^2,
 * gravity removed) to one listener. Devices without the sensor deliver nothing.
 */
public class LinearAcceleration
{
	private static final String Tag = "RTT_LinearAcceleration";

	/** Receives the acceleration magnitude. */
	public interface OnAccelerationListener
	{
		void onAcceleration(float value);
	}

	private static SensorManager sensorManager;
	private static SensorEventListener sensorListener;

	public static synchronized void startListening(Context context, final OnAccelerationListener listener)
	{
		// Replacing rather than adding keeps a single active listener; otherwise the earlier one
		// would keep receiving events.
		stopListening();

		SensorManager sm = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = (sm != null) ? sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) : null;

		if (sensor == null)
		{
			Logger.v(Tag, "No linear acceleration sensor", false);
			return;
		}

		SensorEventListener l = new SensorEventListener()
		{
			@Override
			public void onSensorChanged(SensorEvent event)
			{
				float x = event.values[0], y = event.values[1], z = event.values[2];
				// Euclidean length; for example, x=3, y=4, z=0 gives 5.
				listener.onAcceleration((float) Math.sqrt(x * x + y * y + z * z));
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy)
			{
			}
		};

		// The fields are kept only when registration succeeds, so isListening stays false on
		// failure and on devices without the sensor.
		if (sm.registerListener(l, sensor, SensorManager.SENSOR_DELAY_NORMAL))
		{
			sensorManager = sm;
			sensorListener = l;
		}
	}

	public static synchronized boolean isListening()
	{
		return sensorListener != null;
	}

	public static synchronized void stopListening()
	{
		if (sensorManager != null && sensorListener != null)
			sensorManager.unregisterListener(sensorListener);

		sensorManager = null;
		sensorListener = null;
	}
}
