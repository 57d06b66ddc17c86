package com.app.rtt.protocols;

import android.content.Context;

import com.lib.logger.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Line based TCP client shared by the protocol classes: one packet per line ("\r\n"), one answer
 * line per packet, 5 s connect and read timeouts. Also holds the coordinate formatting helpers.
 */
public abstract class ProtocolClient
{
	static final int TIMEOUT_MS = 5000;

	protected final String Tag;
	protected final Context context;
	private final String host;
	private final int port;
	private Socket socket;
	private BufferedReader reader;
	private OutputStream out;

	ProtocolClient(Context context, String host, int port, String tag)
	{
		this.context = context;
		this.host = host;
		this.port = port;
		this.Tag = tag;
	}

	/** Connects to the server; the socket, or null when it cannot connect. */
	public Socket openConnection()
	{
		closeConnection();
		Socket s = new Socket();
		try
		{
			s.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
			s.setSoTimeout(TIMEOUT_MS);
			reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			out = s.getOutputStream();
			socket = s;
			return s;
		}
		catch (Exception e)
		{
			Logger.e(Tag, "Connection to " + host + ":" + port + " failed", e, true);
			try
			{
				s.close();
			}
			catch (Exception ignored)
			{
			}
			return null;
		}
	}

	/** Writes the packet and a line end, returns the answer line; "" when not connected or on any error. */
	protected String exchange(String packet)
	{
		if (socket == null)
			return "";
		try
		{
			out.write((packet + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			String line = reader.readLine();
			return line == null ? "" : line.trim();
		}
		catch (Exception e)
		{
			Logger.e(Tag, "Send to " + host + ":" + port + " failed", e, true);
			return "";
		}
	}

	/** Sends one packet as it is; the answer line, "" on any error. */
	public String sendDataPacket(String packet)
	{
		return exchange(packet);
	}

	public void closeConnection()
	{
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (Exception ignored)
			{
			}
		}
		socket = null;
		reader = null;
		out = null;
	}

	/** Degrees as DDMM.MMMM (degDigits 2) or DDDMM.MMMM (degDigits 3), sign dropped. */
	static String toDegMin(double value, int degDigits)
	{
		long t = Math.round(Math.abs(value) * 600000);
		return String.format(Locale.US, "%0" + degDigits + "d%07.4f", t / 600000, (t % 600000) / 10000.0);
	}

	/** The time in UTC with the pattern. */
	static String utc(String pattern, long time)
	{
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(time));
	}
}
