/*
 * Builds one text from the position and asks the account server to deliver it to every messenger
 * channel switched on in preferences. The same text is sent by SMS when that channel is on, and
 * channels never requested keep -1. A missing login or password, an empty result, or a nonzero
 * overall result gives every requested server channel the same code. Otherwise each channel gets
 * the code the answer holds under its own name.
 */
package com.app.rtt.settings.extrimchannels;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.telephony.SmsManager;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.app.rtt.gcm.GCMIntentService;
import com.app.rtt.location.LocationData;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Sends a position (or SOS) message to the user's channels: telegram, viber, vkontakte and e-mail
 * through the account server (one cmd "40" request), SMS through Android's SmsManager.
 * Result codes per channel: -1 off, 0 sent, 1000 queued, else an error code (see Commons.getTparamError).
 */
public class ChannelViewModel
{
	/** Channel names as the account server knows them, by result index 0..3. */
	private static final String[] SERVER_CHANNELS = {"telegram", "viber", "vk", "email"};
	/**
	 * Preference switch keys, index-aligned with SERVER_CHANNELS.
	 */
	private static final String[] CHANNEL_KEYS = {"channel_telegram", "channel_viber", "channel_vk", "channel_email"};
	private static final int SMS = 4;

	/** @return int[5]: 0 telegram, 1 viber, 2 vkontakte, 3 email, 4 sms. */
	public static int[] sendChannelMessage(Context context, String tag, LocationData coord, String phone, boolean sos)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int[] results = new int[5];
		Arrays.fill(results, -1);
		String text = messageText(coord, sos);

		ArrayList<String> requested = new ArrayList<>();
		for (int i = 0; i < CHANNEL_KEYS.length; i++)
		{
			if (prefs.getBoolean(CHANNEL_KEYS[i], false))
				requested.add(SERVER_CHANNELS[i]);
		}
		if (!requested.isEmpty())
		{
			// Shared code for all requested server channels: 0 means read the per-channel codes, 2
			// means no account, and 1 means an empty result.
			int common = 0;
			String answer = "";
			if (prefs.getString("pref_lgt_login", "").isEmpty() || prefs.getString("pref_lgt_passwd", "").isEmpty())
			{
				common = 2;
			}
			else
			{
				ArrayList<GCMIntentService.PostParams> params = new ArrayList<>();
				params.add(param("text", text));
				params.add(param("sos", sos ? "1" : "0"));
				params.add(param("channels", TextUtils.join(",", requested)));
				answer = GCMIntentService.connect_to_lgt(context, "40", params);
				String result = GCMIntentService.GetServerAnswerCode(context, answer, "result");
				if (result.isEmpty())
					common = 1;
				else if (!result.equals("0"))
					common = toCode(result);
			}
			for (int i = 0; i < SERVER_CHANNELS.length; i++)
			{
				if (!requested.contains(SERVER_CHANNELS[i]))
					continue;
				// For example, with telegram and email requested and a result of "0", results[0]
				// and results[3] take the answer's telegram and email codes, while viber and vk
				// stay -1.
				results[i] = common != 0 ? common
						: toCode(GCMIntentService.GetServerAnswerCode(context, answer, SERVER_CHANNELS[i]));
			}
		}

		if (prefs.getBoolean("channel_sms", false))
		{
			// A phone passed by the caller wins over the stored channel_phone. With neither, SMS
			// gets code 3 and nothing is sent.
			String number = !TextUtils.isEmpty(phone) ? phone : prefs.getString("channel_phone", "");
			if (TextUtils.isEmpty(number))
			{
				results[SMS] = 3;
			}
			else
			{
				try
				{
					// Falls back to the default SmsManager if the system service lookup returns
					// null.
					SmsManager sms = context.getSystemService(SmsManager.class);
					if (sms == null)
						sms = SmsManager.getDefault();
					sms.sendTextMessage(number, null, text, null, null);
					results[SMS] = 0;
				}
				catch (Exception e)
				{
					Logger.e(tag, "sms send failed", e, true);
					// Any send failure is logged and reported as code 4 rather than thrown.
					results[SMS] = 4;
				}
			}
		}
		Logger.i(tag, "channel results " + Arrays.toString(results), true);
		return results;
	}

	private static String messageText(LocationData coord, boolean sos)
	{
		String prefix = sos ? "SOS! " : "";
		Location loc = coord == null ? null : coord.getLocation();
		if (loc == null)
			return prefix + "Location unknown";
		// Locale.US keeps the decimal point a dot. For example, 55.751244,37.618423 appears as
		// "55.751244, 37.618423" in the text and unchanged in the map link.
		String pos = String.format(Locale.US, "%.6f,%.6f", loc.getLatitude(), loc.getLongitude());
		return prefix + "Location: " + pos.replace(",", ", ") + " https://maps.google.com/?q=" + pos;
	}

	private static GCMIntentService.PostParams param(String name, String value)
	{
		GCMIntentService.PostParams p = new GCMIntentService.PostParams();
		p.SetParamName(name);
		p.SetParamValue(value);
		return p;
	}

	/** Server code text as a number; a missing or broken code counts as no valid answer (1). */
	private static int toCode(String code)
	{
		try
		{
			return Integer.parseInt(code);
		}
		catch (NumberFormatException e)
		{
			return 1;
		}
	}
}
