package com.app.rtt.location;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.app.rtt.sensors.LinearAcceleration;
import com.app.rtt.settings.adaptive.AdaptiveHandler;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

/**
 * Location source of the tracker. GPS fixes come from LocationManager.GPS_PROVIDER, LBS positions
 * from one-shot requests to NETWORK_PROVIDER. A read (getLocation) reports the current GPS fix to
 * LocationEventListener's listener when the fix is fresh (arrived within FIX_TIMEOUT); otherwise it
 * reports the fix lost (once per transition) and stays pending until the next fix arrives. With
 * adaptive collection (pref_sbor_type "0") every fix feeds an AdaptiveHandler and a read is reported
 * only when the handler accepts the fix. All callbacks run on the calling thread (GPS and LBS on the
 * main looper).
 */
public class LocationHelper
{
	private static final String Tag = "RTT_LocationHelper";

	/**
	 * A GPS fix counts as current for 30 s after it arrived. GPS delivers a fix every second while it
	 * has one, so 30 s without any means the fix is lost, whatever the send interval.
	 */
	public static final long FIX_TIMEOUT = 30000;

	private final Context context;
	private final LocationManager locationManager;
	private TelephonyManager telephonyManager;
	private AdaptiveHandler adaptiveHandler;

	private Location gpsFix;
	private long gpsFixTime;
	private boolean hasFix = false;
	private boolean readPending = false;
	/** The GPS provider state last seen, so that only its changes are passed on. */
	private boolean gpsOn;
	private volatile boolean lbsOn = false;
	/** The pending LBS request of getCurrentLocation (API 30+), cancelled by stopLBS. */
	private CancellationSignal lbsRequest;

	private final LocationListener gpsListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			onGpsFix(location);
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			// Android calls this at once when the listener is registered with GPS off: only a change
			// is passed on. The fix goes with the provider.
			if (!gpsOn)
				return;
			gpsOn = false;
			synchronized (LocationHelper.this)
			{
				gpsFix = null;
				hasFix = false;
			}
			Logger.i(Tag, "GPS provider disabled", true);
			LocationEventListener.OnLocationListener l = listener();
			if (l != null)
				l.onGPSOutOfService();
		}

		@Override
		public void onProviderEnabled(String provider)
		{
			if (gpsOn)
				return;
			gpsOn = true;
			Logger.i(Tag, "GPS provider enabled", true);
			LocationEventListener.OnLocationListener l = listener();
			if (l != null)
				l.onGPSInService();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	};

	private final LocationListener lbsListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			onLbsLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	};

	public LocationHelper(Context context)
	{
		this.context = context;
		// The application context: a service's base context may be a locale-wrapped copy.
		this.locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	private static LocationEventListener.OnLocationListener listener()
	{
		return LocationEventListener.getInstance().getListener();
	}

	public boolean isGPSAvailable()
	{
		return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean isLocationPermission()
	{
		return CustomTools.check_permission(context, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	public void initTelephonyManager()
	{
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public void stopTelephony()
	{
		telephonyManager = null;
	}

	/**
	 * Takes the last known GPS fix as the current one; it counts as fresh while it is younger than
	 * FIX_TIMEOUT, measured from the time it was taken.
	 */
	public void initLocationObject()
	{
		if (!isLocationPermission())
			return;

		try
		{
			Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			if (last != null)
			{
				synchronized (this)
				{
					gpsFix = last;
					gpsFixTime = last.getElapsedRealtimeNanos() / 1000000;
				}
			}
		}
		catch (SecurityException e)
		{
			Logger.e(Tag, "", e, false);
		}
	}

	public void init_gps_mode()
	{
		if (adaptiveHandler == null)
		{
			AdaptiveHandler handler = new AdaptiveHandler(context);

			if (handler.isAdaptiveModeEnabled())
			{
				handler.loadAdaptiveModes();
				handler.setOnAdaptiveModeChanged(mode -> Logger.i(Tag, "Adaptive mode changed: " + mode.getName(context), true));
				adaptiveHandler = handler;
			}
		}

		if (!isLocationPermission())
		{
			Logger.i(Tag, "No location permission, GPS not started", true);
			return;
		}

		try
		{
			gpsOn = isGPSAvailable();
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsListener, Looper.getMainLooper());
		}
		catch (SecurityException | IllegalArgumentException e)
		{
			Logger.e(Tag, "GPS request failed", e, true);
		}
	}

	public void init_acceleration()
	{
		final AdaptiveHandler handler = adaptiveHandler;

		if (handler != null)
			LinearAcceleration.startListening(context, handler::setAcceleration);
	}

	public void stopGPS()
	{
		locationManager.removeUpdates(gpsListener);
	}

	public void init_lbs_mode()
	{
		lbsOn = true;
	}

	/** Stops the pending LBS request; LBS stays on for the mode, so a later startLBS asks again. */
	public void stopLBS()
	{
		if (lbsRequest != null)
			lbsRequest.cancel();
		locationManager.removeUpdates(lbsListener);
	}

	/** Asks the network provider for one position when LBS is on and (force or no fresh GPS fix). */
	public void startLBS(boolean force)
	{
		if (!lbsOn || (!force && freshFix() != null))
			return;

		if (telephonyManager != null)
			Logger.v(Tag, "LBS request, network operator: " + telephonyManager.getNetworkOperatorName(), false);

		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			{
				lbsRequest = new CancellationSignal();
				locationManager.getCurrentLocation(LocationManager.NETWORK_PROVIDER, lbsRequest, context.getMainExecutor(), this::onLbsLocation);
			}
			else
				locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, lbsListener, Looper.getMainLooper());
		}
		catch (SecurityException | IllegalArgumentException e)
		{
			Logger.e(Tag, "LBS request failed", e, true);
		}
	}

	private void onLbsLocation(Location location)
	{
		if (location == null || !lbsOn)
			return;

		LocationEventListener.OnLocationListener l = listener();
		if (l != null)
			l.onLocationUpdate(new LocationData(location, "V", 0));
	}

	private void onGpsFix(Location location)
	{
		boolean acquired, report;

		synchronized (this)
		{
			gpsFix = location;
			gpsFixTime = SystemClock.elapsedRealtime();
			acquired = !hasFix;
			hasFix = true;
		}

		if (adaptiveHandler != null)
		{
			// The presets are written off the main thread when the database is first created, so
			// the first load may find none: load again until a mode is there.
			if (adaptiveHandler.getCurrentMode() == null)
				adaptiveHandler.loadAdaptiveModes();
			adaptiveHandler.setLocation(location);
		}

		LocationEventListener.OnLocationListener l = listener();

		if (acquired && l != null)
			l.onFixAcuired();

		synchronized (this)
		{
			report = readPending;
			readPending = false;
		}

		if (report)
			report(location);
	}

	private synchronized Location freshFix()
	{
		if (gpsFix != null && SystemClock.elapsedRealtime() - gpsFixTime <= FIX_TIMEOUT)
			return gpsFix;

		return null;
	}

	/** Reads the current GPS fix and reports it; without a fresh fix the read stays pending. */
	public void getLocation()
	{
		read(true);
	}

	/** Only checks whether the fix is still fresh (reports a lost fix), without reporting a position. */
	public void getLocationWithoutSend()
	{
		read(false);
	}

	public synchronized void resetReadRequest()
	{
		readPending = false;
	}

	private void read(boolean send)
	{
		Location fix;
		boolean lost = false;

		synchronized (this)
		{
			fix = freshFix();

			if (fix == null)
			{
				lost = hasFix;
				hasFix = false;

				if (send)
					readPending = true;
			}
			else if (send)
				readPending = false;
		}

		if (lost)
		{
			LocationEventListener.OnLocationListener l = listener();
			if (l != null)
				l.onFixLost();
		}

		if (fix != null && send)
			report(fix);
	}

	private void report(Location fix)
	{
		if (adaptiveHandler != null && !adaptiveHandler.isAccepted())
		{
			Logger.v(Tag, "Fix not accepted by the adaptive filter", false);
			return;
		}

		int satellites = (fix.getExtras() != null) ? fix.getExtras().getInt("satellites", 0) : 0;

		LocationEventListener.OnLocationListener l = listener();
		if (l != null)
			l.onLocationUpdate(new LocationData(fix, "A", satellites));
	}

	/**
	 * Stores a position in location_history. Every caller passes true for sent; the row is written
	 * either way.
	 */
	public void saveLocationHistory(Location location, boolean sent)
	{
		if (location == null)
			return;

		ContentValues values = new ContentValues();
		values.put("time", location.getTime());
		values.put("lat", location.getLatitude());
		values.put("lon", location.getLongitude());
		values.put("accuracy", location.getAccuracy());
		values.put("speed", location.getSpeed());
		SQL_DataBaseWrapper.getDatabase().insert("location_history", null, values);
	}
}
