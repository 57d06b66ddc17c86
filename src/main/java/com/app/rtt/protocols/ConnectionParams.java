package com.app.rtt.protocols;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.App_Application;

/**
 * Snapshot of the server settings taken when the object is built: the primary server
 * (server_address, server_port, server_imei, server_protocol), the secondary server
 * (server2_enable, server2_address, server2_port, server2_imei, server2_protocol) and the Wialon
 * IPS password and version. Protocols: 0 Wialon IPS, 1 MT60, 2 TK102, 3 GL200.
 */
public class ConnectionParams
{
	/** Which server a value belongs to. */
	public enum ServerType
	{
		MAIN, SECONDARY
	}

	private final String server, port, imei, server2, port2, imei2, wialonPassword;
	private final int protocol, protocol2, wialonVersion;
	private final boolean secondaryEnable;

	/** @param context any context; null falls back to the application */
	public ConnectionParams(Context context)
	{
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context != null ? context : App_Application.getInstance());
		server = p.getString("server_address", "");
		port = p.getString("server_port", "");
		imei = p.getString("server_imei", "");
		protocol = p.getInt("server_protocol", 0);
		secondaryEnable = p.getBoolean("server2_enable", false);
		server2 = p.getString("server2_address", "");
		port2 = p.getString("server2_port", "");
		imei2 = p.getString("server2_imei", "");
		protocol2 = p.getInt("server2_protocol", 0);
		wialonPassword = p.getString("wialon_password", "NA");
		wialonVersion = p.getInt("wialon_version", 1);
	}

	public String getServerName(ServerType type)
	{
		return type == ServerType.MAIN ? server : server2;
	}

	public String getServerPort(ServerType type)
	{
		return type == ServerType.MAIN ? port : port2;
	}

	public String getServerImei(ServerType type)
	{
		return type == ServerType.MAIN ? imei : imei2;
	}

	public int getProtocol(ServerType type)
	{
		return type == ServerType.MAIN ? protocol : protocol2;
	}

	public boolean isSecondaryServerEnable()
	{
		return secondaryEnable;
	}

	public int getSecondaryProtocol()
	{
		return protocol2;
	}

	public String getSecondaryServer()
	{
		return server2;
	}

	public String getSecondaryPort()
	{
		return port2;
	}

	public String getSecondaryImei()
	{
		return imei2;
	}

	public String getWialonPassword()
	{
		return wialonPassword;
	}

	/** 1 = Wialon IPS 1.1, 2 = IPS 2.0. */
	public int getWialonProtocolVersion()
	{
		return wialonVersion;
	}
}
