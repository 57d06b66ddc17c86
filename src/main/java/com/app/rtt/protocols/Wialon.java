package com.app.rtt.protocols;

import android.content.Context;
import android.location.Location;

import com.app.rtt.location.LocationData;

import java.util.ArrayList;

/**
 * Wialon IPS client (public protocol): login "#L#imei;password" answered "#AL#1", data packet
 * "#D#msg" answered "#AD#1", black box "#B#msg|msg..." answered "#AB#n" (n messages accepted).
 * A message (createDataPacket) is
 * DDMMYY;HHMMSS;lat DDMM.MMMM;N|S;lon DDDMM.MMMM;E|W;speed km/h;course;alt;sats;hdop;inputs;
 * outputs;adc;ibutton;params, with params "name:type:value" joined by "," and "NA" for empty fields.
 */
public class Wialon extends ProtocolClient
{
	/** One additional parameter: type 1 int, 2 double, 3 string. */
	public static class Param
	{
		public final String name, type, value;

		public Param(String name, String type, String value)
		{
			this.name = name;
			this.type = type;
			this.value = value;
		}
	}

	public Wialon(Context context, String host, int port)
	{
		super(context, host, port, "Wialon");
	}

	/** The data message (without "#D#") of the fix. */
	public String createDataPacket(LocationData coord, String inputs, String outputs, String adc, String ibutton, ArrayList<Param> params)
	{
		Location l = coord == null ? null : coord.getLocation();
		long time = l != null && l.getTime() > 0 ? l.getTime() : System.currentTimeMillis();
		StringBuilder p = new StringBuilder();
		if (params != null)
			for (Param param : params)
				p.append(p.length() > 0 ? "," : "").append(param.name).append(':').append(param.type).append(':').append(param.value);
		String[] f = {
				utc("ddMMyy", time), utc("HHmmss", time),
				l == null ? "" : toDegMin(l.getLatitude(), 2), l == null ? "" : (l.getLatitude() < 0 ? "S" : "N"),
				l == null ? "" : toDegMin(l.getLongitude(), 3), l == null ? "" : (l.getLongitude() < 0 ? "W" : "E"),
				l == null || !l.hasSpeed() ? "" : String.valueOf(Math.round(l.getSpeed() * 3.6)),
				l == null || !l.hasBearing() ? "" : String.valueOf(Math.round(l.getBearing())),
				l == null || !l.hasAltitude() ? "" : String.valueOf(Math.round(l.getAltitude())),
				coord == null ? "" : String.valueOf(coord.getSatellites()),
				"", inputs, outputs, adc, ibutton, p.toString()};
		StringBuilder msg = new StringBuilder();
		for (String field : f)
			msg.append(msg.length() > 0 ? ";" : "").append(field == null || field.isEmpty() ? "NA" : field);
		return msg.toString();
	}

	public String sendLoginPacket(String imei, String password)
	{
		return exchange("#L#" + imei + ";" + password);
	}

	/** Sends the message as a data packet "#D#message". */
	@Override
	public String sendDataPacket(String message)
	{
		return exchange("#D#" + message);
	}

	/** Sends messages already joined with "|". */
	public String sendBoxPacket(String messages)
	{
		return exchange("#B#" + messages);
	}

	/** The #AL# code: 1 accepted, 0 rejected; -1 when the answer is not a login answer. */
	public int getLoginResult(String answer)
	{
		return code(answer, "#AL#");
	}

	/** The #AD# code: 1 accepted; -1 for a malformed packet or an answer that is not #AD#. */
	public int getDataResult(String answer)
	{
		return code(answer, "#AD#");
	}

	/** The number of messages the #AB# answer accepted; -1 on error. */
	public int getBoxResult(String answer)
	{
		return code(answer, "#AB#");
	}

	/** The integer after the prefix; -1 when missing or not a plain integer (e.g. "#AL#01", wrong password). */
	private static int code(String answer, String prefix)
	{
		if (answer == null || !answer.startsWith(prefix))
			return -1;
		String s = answer.substring(prefix.length()).trim();
		try
		{
			int v = Integer.parseInt(s);
			return String.valueOf(v).equals(s) ? v : -1;
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}
}
