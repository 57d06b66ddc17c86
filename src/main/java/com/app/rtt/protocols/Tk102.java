package com.app.rtt.protocols;

import android.content.Context;
import android.location.Location;

import com.app.rtt.location.LocationData;

import java.util.Locale;

/**
 * TK102 client. Packet (18 comma separated fields, GPRMC style, starting with the IMEI):
 * {@code <imei>,<yyMMddHHmmss>,<phone>,GPRMC,<HHmmss.SSS>,<A|V>,<DDMM.MMMM>,<N|S>,<DDDMM.MMMM>,<E|W>,<knots>,<course>,<ddMMyy>,,,A*<CS>,F,<sats>}
 * Times are UTC; CS is the NMEA checksum (XOR of the characters from "GPRMC" up to "*") as two
 * upper-case hex digits. The server answers "DATA ACCEPT".
 */
public class Tk102 extends ProtocolClient
{
	public Tk102(Context context, String host, int port)
	{
		super(context, host, port, "Tk102");
	}

	/** @param phone the phone number field (may be empty) */
	public String createDataPacket(String imei, LocationData coord, String phone)
	{
		Location l = coord == null ? null : coord.getLocation();
		long time = l != null && l.getTime() > 0 ? l.getTime() : System.currentTimeMillis();
		double lat = l == null ? 0 : l.getLatitude(), lon = l == null ? 0 : l.getLongitude();
		String rmc = String.format(Locale.US, "GPRMC,%s,%s,%s,%s,%s,%s,%.2f,%.2f,%s,,,A",
				utc("HHmmss.SSS", time), l != null && "A".equals(coord.getLocationType()) ? "A" : "V",
				toDegMin(lat, 2), lat < 0 ? "S" : "N", toDegMin(lon, 3), lon < 0 ? "W" : "E",
				l == null ? 0 : l.getSpeed() * 1.943844, l == null ? 0 : l.getBearing(), utc("ddMMyy", time));
		return imei + "," + utc("yyMMddHHmmss", time) + "," + (phone == null ? "" : phone) + "," + rmc + "*"
				+ checksum(rmc) + ",F," + (coord == null ? 0 : coord.getSatellites());
	}

	/** NMEA checksum: XOR of the characters, two hex digits. */
	public static String checksum(String s)
	{
		int x = 0;
		for (int i = 0; i < s.length(); i++)
			x ^= s.charAt(i);
		return String.format("%02X", x);
	}
}
