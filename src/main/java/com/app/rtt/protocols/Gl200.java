package com.app.rtt.protocols;

import android.content.Context;
import android.location.Location;

import com.app.rtt.location.LocationData;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * GL200 (Queclink style) client. Packet (16 comma separated fields):
 * {@code +RESP:GTFRI,02010B,<imei>,,0,0,1,<fix 1|0>,<speed km/h>,<azimuth>,<alt>,<lon>,<lat>,<gps time>,<send time>,<count>$}
 * with times as UTC yyyyMMddHHmmss, lon/lat as signed decimal degrees (6 decimals) and count as
 * 4 upper-case hex digits (a running packet number). The server acknowledges with "+SACK:<count>$".
 */
public class Gl200 extends ProtocolClient
{
	private static final AtomicInteger counter = new AtomicInteger();

	public Gl200(Context context, String host, int port)
	{
		super(context, host, port, "Gl200");
	}

	public String createDataPacket(String imei, LocationData coord)
	{
		Location l = coord == null ? null : coord.getLocation();
		long time = l != null && l.getTime() > 0 ? l.getTime() : System.currentTimeMillis();
		return String.format(Locale.US, "+RESP:GTFRI,02010B,%s,,0,0,1,%d,%.1f,%d,%.1f,%.6f,%.6f,%s,%s,%04X$",
				imei, l != null && "A".equals(coord.getLocationType()) ? 1 : 0,
				l == null ? 0 : l.getSpeed() * 3.6, l == null ? 0 : Math.round(l.getBearing()), l == null ? 0 : l.getAltitude(),
				l == null ? 0 : l.getLongitude(), l == null ? 0 : l.getLatitude(),
				utc("yyyyMMddHHmmss", time), utc("yyyyMMddHHmmss", System.currentTimeMillis()),
				counter.incrementAndGet() & 0xFFFF);
	}
}
