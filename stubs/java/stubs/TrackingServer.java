package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN, not part of the app: a small line based TCP tracking server on 127.0.0.1 that speaks
 * the four text protocols the app's clients (com.app.rtt.protocols) send, for tests and local runs.
 * The protocol is detected per line: "#" Wialon IPS, "$$" MT60, "+RESP:" GL200, anything else TK102.
 * Answers: Wialon "#AL#1" (any login with an IMEI), "#AD#1" / "#AD#-1" (malformed), "#AB#n" (n
 * well-formed messages of the box); MT60 and TK102 "DATA ACCEPT" / "DATA ERROR"; GL200
 * "+SACK:<count>$" / an empty line. Every accepted packet is recorded in received(); a box adds one
 * entry "#B#msg" per accepted message.
 * Run: {@code java stubs.TrackingServer [port]} prints the port and serves until killed.
 */
public class TrackingServer
{
	private static final String NUM = "NA|-?\\d+(\\.\\d+)?";
	private static final Pattern MT60 = Pattern.compile("\\$\\$(\\d+)(,.*\\*)([0-9A-F]{2})");

	private final int requestedPort;
	private final List<String> received = Collections.synchronizedList(new ArrayList<>());
	private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());
	private ServerSocket server;
	private Thread acceptThread;

	public TrackingServer(int port)
	{
		requestedPort = port;
	}

	public static void main(String[] args) throws IOException
	{
		TrackingServer s = new TrackingServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		s.start();
		System.out.println("TrackingServer listening on 127.0.0.1:" + s.getPort());
	}

	/** Starts listening (port 0 = an ephemeral port) and serving clients on background threads. */
	public synchronized void start() throws IOException
	{
		server = new ServerSocket();
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
		acceptThread = new Thread(this::acceptLoop, "TrackingServer");
		acceptThread.start();
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	/** Accepted packets, in arrival order (synchronized list). */
	public List<String> received()
	{
		return received;
	}

	public synchronized void stop()
	{
		try
		{
			server.close();
			// the port listens until the blocked accept has returned
			acceptThread.join(1000);
		}
		catch (IOException | InterruptedException ignored)
		{
		}
		synchronized (clients)
		{
			for (Socket c : clients)
				try
				{
					c.close();
				}
				catch (IOException ignored)
				{
				}
		}
	}

	private void acceptLoop()
	{
		while (!server.isClosed())
		{
			try
			{
				Socket c = server.accept();
				clients.add(c);
				Thread t = new Thread(() -> serve(c), "TrackingServer-client");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				return;
			}
		}
	}

	private void serve(Socket c)
	{
		try (Socket s = c)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = s.getOutputStream();
			String line;
			while ((line = in.readLine()) != null)
			{
				out.write((answer(line.trim()) + "\r\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		}
		catch (IOException ignored)
		{
		}
		finally
		{
			clients.remove(c);
		}
	}

	/** The server's answer to one packet line; accepted packets are recorded. */
	String answer(String line)
	{
		if (line.startsWith("#"))
			return wialon(line);
		if (line.startsWith("$$"))
			return accept(line, mt60Valid(line)) ? "DATA ACCEPT" : "DATA ERROR";
		if (line.startsWith("+RESP:"))
		{
			String[] f = line.split(",", -1);
			boolean ok = line.startsWith("+RESP:GTFRI,") && line.endsWith("$") && f.length == 16
					&& isDouble(f[11]) && isDouble(f[12]) && f[15].matches("[0-9A-F]{4}\\$");
			return accept(line, ok) ? "+SACK:" + f[15] : "";
		}
		return accept(line, tk102Valid(line)) ? "DATA ACCEPT" : "DATA ERROR";
	}

	private boolean accept(String packet, boolean ok)
	{
		if (ok)
			received.add(packet);
		return ok;
	}

	private String wialon(String line)
	{
		if (line.startsWith("#L#"))
		{
			String[] f = line.substring(3).split(";", -1);
			return accept(line, f.length == 2 && !f[0].isEmpty()) ? "#AL#1" : "#AL#0";
		}
		if (line.startsWith("#D#"))
			return accept(line, wialonMessageValid(line.substring(3))) ? "#AD#1" : "#AD#-1";
		if (line.startsWith("#B#"))
		{
			int n = 0;
			for (String m : line.substring(3).split("\\|"))
				if (accept("#B#" + m, wialonMessageValid(m)))
					n++;
			return "#AB#" + n;
		}
		return "#AD#-1";
	}

	/** DDMMYY;HHMMSS;lat;N|S;lon;E|W;speed;course;alt;sats;hdop;inputs;outputs;adc;ibutton;params[;crc]. */
	static boolean wialonMessageValid(String m)
	{
		String[] f = m.split(";", -1);
		if (f.length != 16 && f.length != 17)
			return false;
		boolean ok = f[0].matches("\\d{6}") && f[1].matches("\\d{6}") && f[2].matches("NA|\\d{4}\\.\\d+")
				&& f[3].matches("NA|N|S") && f[4].matches("NA|\\d{5}\\.\\d+") && f[5].matches("NA|E|W")
				&& f[11].matches("NA|\\d+") && f[12].matches("NA|\\d+");
		for (int i = 6; i <= 10; i++)
			ok &= f[i].matches(NUM);
		return ok;
	}

	static boolean mt60Valid(String line)
	{
		Matcher m = MT60.matcher(line);
		if (!m.matches() || Integer.parseInt(m.group(1)) != m.group(2).length())
			return false;
		int sum = 0;
		for (int i = 0; i < line.length() - 2; i++)
			sum += line.charAt(i);
		String[] f = m.group(2).substring(1, m.group(2).length() - 1).split(",", -1);
		return String.format("%02X", sum & 0xFF).equals(m.group(3)) && f.length == 13 && !f[0].isEmpty()
				&& f[1].equals("AAA") && isDouble(f[3]) && isDouble(f[4]) && f[5].matches("\\d{12}") && f[6].matches("[AV]");
	}

	static boolean tk102Valid(String line)
	{
		String[] f = line.split(",", -1);
		int rmc = line.indexOf("GPRMC,"), star = line.indexOf('*');
		if (f.length != 18 || f[0].isEmpty() || !f[1].matches("\\d{12}") || !f[3].equals("GPRMC") || rmc < 0 || star < rmc
				|| !f[6].matches("\\d{4}\\.\\d+") || !f[8].matches("\\d{5}\\.\\d+") || !f[15].matches("A\\*[0-9A-F]{2}"))
			return false;
		int x = 0;
		for (int i = rmc; i < star; i++)
			x ^= line.charAt(i);
		return String.format("%02X", x).equals(f[15].substring(2));
	}

	private static boolean isDouble(String s)
	{
		try
		{
			Double.parseDouble(s);
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}
}
