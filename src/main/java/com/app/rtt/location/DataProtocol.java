package com.app.rtt.location;

import android.content.Context;

import com.app.rtt.events.Events;
import com.app.rtt.protocols.ConnectionParams;
import com.app.rtt.protocols.Gl200;
import com.app.rtt.protocols.Mt60;
import com.app.rtt.protocols.Tk102;
import com.app.rtt.protocols.Wialon;

import java.util.ArrayList;

/**
 * Builds the packet of one position for the primary server in its protocol (server_protocol:
 * 0 Wialon IPS, 1 MT60, 2 TK102, 3 GL200). Pending events are taken from the events table and
 * attached: Wialon gets one "event" param per event (plus "SOS" for event 106), MT60 gets the
 * "Sos" event when event 106 is pending.
 */
public class DataProtocol
{
	private static final int EVENT_SOS = 106;

	private final Context context;
	private final LocationData coord;

	public DataProtocol(Context context, LocationData coord)
	{
		this.context = context;
		this.coord = coord;
	}

	public ArrayList<String> CreateProtocolString()
	{
		ConnectionParams params = new ConnectionParams(context);
		ConnectionParams.ServerType main = ConnectionParams.ServerType.MAIN;
		String host = params.getServerName(main);
		String imei = params.getServerImei(main);
		int port;

		try
		{
			port = Integer.parseInt(params.getServerPort(main));
		}
		catch (NumberFormatException e)
		{
			port = 0;
		}

		ArrayList<Integer> events = Events.takeEvents();
		boolean sos = events.contains(EVENT_SOS);
		ArrayList<String> packets = new ArrayList<>();

		switch (params.getProtocol(main))
		{
			case 1:
				packets.add(new Mt60(context, host, port).createDataPacket(imei, imei, "S", coord, sos ? "Sos" : "Timer"));
				break;
			case 2:
				packets.add(new Tk102(context, host, port).createDataPacket(imei, coord, ""));
				break;
			case 3:
				packets.add(new Gl200(context, host, port).createDataPacket(imei, coord));
				break;
			default:
				ArrayList<Wialon.Param> wialonParams = new ArrayList<>();
				for (int code : events)
					wialonParams.add(new Wialon.Param("event", "1", String.valueOf(code)));
				if (sos)
					wialonParams.add(new Wialon.Param("SOS", "1", "1"));
				packets.add(new Wialon(context, host, port).createDataPacket(coord, "", "", "", "", wialonParams));
				break;
		}

		return packets;
	}
}
