package com.app.rtt.location;

/**
 * Singleton that hands LocationHelper's callbacks (positions and GPS fix/provider state changes)
 * to the one registered listener, the running tracker service.
 */
public class LocationEventListener
{
	/** Receiver of positions and GPS state changes. */
	public interface OnLocationListener
	{
		void onLocationUpdate(LocationData coord);

		void onFixLost();

		void onFixAcuired();

		void onGPSOutOfService();

		void onGPSInService();
	}

	private static final LocationEventListener instance = new LocationEventListener();

	private volatile OnLocationListener listener;

	public static LocationEventListener getInstance()
	{
		return instance;
	}

	public void setListener(OnLocationListener listener)
	{
		this.listener = listener;
	}

	public OnLocationListener getListener()
	{
		return listener;
	}
}
