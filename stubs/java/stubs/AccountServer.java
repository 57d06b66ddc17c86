package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the monitoring platform's account server, for tests and local runs only. It is not
 * a sign-in or billing service and grants no tariff. It serves POST /api (form fields login,
 * password, cmd, ...) on 127.0.0.1: cmd 22 stores the settings JSON (Jkey), cmd 12 returns it,
 * cmd 40 queues channel messages and answers 1000 per channel, cmd 41 drops the queue; a wrong
 * login or password gets result 1001.
 */
public class AccountServer
{
	private static final class Account
	{
		final String password;
		String jkey;
		final List<String> queue = new ArrayList<>();

		Account(String password)
		{
			this.password = password;
		}
	}

	private final Map<String, Account> accounts = new ConcurrentHashMap<>();
	private HttpServer server;

	public void addAccount(String login, String password)
	{
		accounts.put(login, new Account(password));
	}

	public void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api", this::handle);
		server.start();
	}

	public void stop()
	{
		if (server != null)
			server.stop(0);
		server = null;
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public String getBaseUrl()
	{
		return "http://127.0.0.1:" + getPort();
	}

	/** The settings JSON stored by cmd 22, or null. */
	public String storedSettings(String login)
	{
		Account a = accounts.get(login);
		synchronized (this)
		{
			return a == null ? null : a.jkey;
		}
	}

	/** Queued channel messages as "channel:text". */
	public List<String> queuedMessages(String login)
	{
		Account a = accounts.get(login);
		synchronized (this)
		{
			return a == null ? new ArrayList<>() : new ArrayList<>(a.queue);
		}
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			if (!"POST".equals(ex.getRequestMethod()))
			{
				reply(ex, 405, "{}");
				return;
			}
			Map<String, String> form = parseForm(readAll(ex.getRequestBody()));
			reply(ex, 200, answer(form));
		}
		catch (Exception e)
		{
			reply(ex, 500, "{}");
		}
	}

	private synchronized String answer(Map<String, String> form)
	{
		Account a = accounts.get(form.getOrDefault("login", ""));
		if (a == null || !a.password.equals(form.get("password")))
			return result("1001");
		String cmd = form.getOrDefault("cmd", "");
		switch (cmd)
		{
			case "22":
				a.jkey = form.getOrDefault("Jkey", "{}");
				return result("1000");
			case "12":
				return a.jkey == null ? "{}" : a.jkey;
			case "40":
				Map<String, String> codes = new LinkedHashMap<>();
				codes.put("result", "0");
				String text = form.getOrDefault("text", "");
				for (String channel : form.getOrDefault("channels", "").split(","))
				{
					if (channel.isEmpty())
						continue;
					a.queue.add(channel + ":" + text);
					codes.put(channel, "1000");
				}
				return toJson(codes);
			case "41":
				a.queue.clear();
				return result("1000");
			default:
				return result("1");
		}
	}

	private static String result(String code)
	{
		Map<String, String> m = new LinkedHashMap<>();
		m.put("result", code);
		return toJson(m);
	}

	/** Flat JSON object of short code values (names are channel names, values digits). */
	private static String toJson(Map<String, String> m)
	{
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, String> e : m.entrySet())
		{
			if (sb.length() > 1)
				sb.append(',');
			sb.append('"').append(e.getKey().replace("\\", "\\\\").replace("\"", "\\\""))
					.append("\":\"").append(e.getValue()).append('"');
		}
		return sb.append('}').toString();
	}

	private static Map<String, String> parseForm(String body) throws Exception
	{
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&"))
		{
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return form;
	}

	private static String readAll(InputStream is) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) > 0)
			bos.write(buf, 0, n);
		return new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(bytes);
		}
	}

	/** Runs the stand-in: args = login password (default demo demo); prints the base URL. */
	public static void main(String[] args) throws Exception
	{
		AccountServer s = new AccountServer();
		s.addAccount(args.length > 1 ? args[0] : "demo", args.length > 1 ? args[1] : "demo");
		s.start();
		System.out.println("Account server stand-in: " + s.getBaseUrl());
	}
}
