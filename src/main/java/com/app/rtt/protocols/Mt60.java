package com.app.rtt.protocols;

import android.content.Context;
import android.location.Location;

import com.app.rtt.location.LocationData;

import java.util.Locale;

/**
 * MT60 (Meitrack style) client. Packet:
 * {@code $$<len>,<imei>,AAA,<event>,<lat>,<lon>,<yyMMddHHmmss>,<A|V>,<sats>,<speed km/h>,<course>,<alt>,<device id>,<mode>*<CS>}
 * where len is the number of characters after "$$<len>" up to and including "*", lat/lon are
 * signed decimal degrees with 6 decimals, event is 1 for "Sos" and 35 (timed report) otherwise,
 * time is UTC, and CS is the sum of all characters from "$$" through "*" modulo 256 as two
 * upper-case hex digits. The server answers "DATA ACCEPT".
 */
public class Mt60 extends ProtocolClient
{
	public Mt60(Context context, String host, int port)
	{
		super(context, host, port, "Mt60");
	}

	/**
	 * @param imei   IMEI of the tracker
	 * @param deviceId device id sent with the packet (the callers pass the IMEI again)
	 * @param mode   report source ("S" for a tracker report)
	 * @param event  "Sos" or "Timer"
	 */
	public String createDataPacket(String imei, String deviceId, String mode, LocationData coord, String event)
	{
		Location l = coord == null ? null : coord.getLocation();
		long time = l != null && l.getTime() > 0 ? l.getTime() : System.currentTimeMillis();
		String body = String.format(Locale.US, ",%s,AAA,%d,%.6f,%.6f,%s,%s,%d,%d,%d,%d,%s,%s*",
				imei, "Sos".equals(event) ? 1 : 35,
				l == null ? 0 : l.getLatitude(), l == null ? 0 : l.getLongitude(), utc("yyMMddHHmmss", time),
				l != null && "A".equals(coord.getLocationType()) ? "A" : "V", coord == null ? 0 : coord.getSatellites(),
				l == null ? 0 : Math.round(l.getSpeed() * 3.6), l == null ? 0 : Math.round(l.getBearing()),
				l == null ? 0 : Math.round(l.getAltitude()), deviceId, mode);
		String packet = "$$" + body.length() + body;
		return packet + checksum(packet);
	}

	/** Sum of the characters modulo 256, two hex digits. */
	public static String checksum(String s)
	{
		int sum = 0;
		for (int i = 0; i < s.length(); i++)
			sum += s.charAt(i);
		return String.format("%02X", sum & 0xFF);
	}
}
