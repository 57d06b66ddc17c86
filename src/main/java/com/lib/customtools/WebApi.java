package com.lib.customtools;

import android.content.Context;
import android.net.Uri;

import androidx.preference.PreferenceManager;

/** Address of the monitoring (account) platform, taken from the settings. */
public final class WebApi
{
	public static final String MAIN_DOMAIN = "localhost";
	public static final String MAIN_PLATFORM = "https://" + MAIN_DOMAIN;

	private WebApi() {}

	/** Pref "monitoring_platform", or def when it is empty. */
	public static String getMonitoringPlatform(Context context, String def)
	{
		String platform = PreferenceManager.getDefaultSharedPreferences(context).getString("monitoring_platform", "");
		return platform.isEmpty() ? def : platform;
	}

	/** True when the URL's host is MAIN_DOMAIN. */
	public static boolean equalMainDomain(String url)
	{
		String host = url == null ? null : Uri.parse(url).getHost();
		return host != null && host.equalsIgnoreCase(MAIN_DOMAIN);
	}

	/** Host name of the monitoring platform (MAIN_DOMAIN when none is set). */
	public static String getMonitoringPlatformName(Context context)
	{
		String host = Uri.parse(getMonitoringPlatform(context, MAIN_PLATFORM)).getHost();
		return host == null || host.isEmpty() ? MAIN_DOMAIN : host;
	}
}
