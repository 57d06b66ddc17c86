package com.app.rtt.gcm;

import android.content.Context;

import androidx.preference.PreferenceManager;

import android.content.SharedPreferences;

import com.lib.customtools.FileUtils;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Client of the monitoring platform's account server: posts a command with the stored login and
 * password (plus optional parameters) to "<platform>/api" and returns the JSON answer text.
 */
public final class GCMIntentService
{
	private static final String Tag = "GCMIntentService";
	private static final int TIMEOUT_MS = 10000;

	private GCMIntentService()
	{
	}

	/** One extra form field of a request. */
	public static class PostParams
	{
		private String name = "";
		private String value = "";

		public void SetParamName(String name)
		{
			this.name = name;
		}

		public void SetParamValue(String value)
		{
			this.value = value;
		}

		public String getParamName()
		{
			return name;
		}

		public String getParamValue()
		{
			return value;
		}
	}

	/**
	 * Posts login, password, cmd and params as a form to the account server.
	 * @return the answer body, or "" when the server cannot be reached.
	 */
	public static String connect_to_lgt(Context context, String cmd, ArrayList<PostParams> params)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		StringBuilder form = new StringBuilder();
		HttpURLConnection conn = null;
		try
		{
			appendField(form, "login", prefs.getString("pref_lgt_login", ""));
			appendField(form, "password", prefs.getString("pref_lgt_passwd", ""));
			appendField(form, "cmd", cmd);
			if (params != null)
			{
				for (PostParams p : params)
					appendField(form, p.getParamName(), p.getParamValue());
			}
			URL url = new URL(WebApi.getMonitoringPlatform(context, WebApi.MAIN_PLATFORM) + "/api");
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
			try (OutputStream os = conn.getOutputStream())
			{
				os.write(body);
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				Logger.e(Tag, "cmd " + cmd + ": http " + code, false);
				return "";
			}
			try (InputStream is = conn.getInputStream())
			{
				return FileUtils.readText(is);
			}
		}
		catch (Exception e)
		{
			Logger.e(Tag, "cmd " + cmd + " failed", e, false);
			return "";
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}

	private static void appendField(StringBuilder form, String name, String value) throws Exception
	{
		if (form.length() > 0)
			form.append('&');
		form.append(URLEncoder.encode(name, "UTF-8")).append('=')
				.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
	}

	/** Value of key in the JSON answer; "" when the answer is not JSON or has no such key. */
	public static String GetServerAnswerCode(Context context, String answer, String key)
	{
		try
		{
			return new JSONObject(answer).optString(key, "");
		}
		catch (Exception e)
		{
			return "";
		}
	}
}
