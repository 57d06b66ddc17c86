package com.app.rtt.location;

import android.location.Location;

/**
 * One position handed to the tracker: the Android Location, its type ("A" GPS fix, "V" LBS/network
 * position, "P" ping) and the number of satellites of a GPS fix (0 when unknown).
 */
public class LocationData
{
	private final Location location;
	private String locationType;
	private final int satellites;

	public LocationData(Location location, String locationType, int satellites)
	{
		this.location = location;
		this.locationType = locationType;
		this.satellites = satellites;
	}

	public Location getLocation()
	{
		return location;
	}

	public String getLocationType()
	{
		return locationType;
	}

	public void setLocationType(String locationType)
	{
		this.locationType = locationType;
	}

	public int getSatellites()
	{
		return satellites;
	}
}
