package com.pelroria.im.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.pelroria.im.Constants;
import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.model.Wallpaper;

/**
 * The user's settings, read from the default SharedPreferences under the Constants.PREF_ keys.
 * Unset values give the defaults below.
 */
public class Preferences
{
	private final SharedPreferences prefs;

	public Preferences(Context context)
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static SharedPreferences shared()
	{
		return PelroriaIM.getInstance().getPreferences().prefs;
	}

	public SharedPreferences getSharedPreferences()
	{
		return prefs;
	}

	public static boolean showChatSendButton()
	{
		return shared().getBoolean("chatSendButton", true);
	}

	public static boolean autoCapitalize()
	{
		return shared().getBoolean(Constants.PREF_CHAT_CAPITALIZE, true);
	}

	public static boolean autoCorrect()
	{
		return shared().getBoolean(Constants.PREF_CHAT_AUTOCORRECT, true);
	}

	/** A chat bubble's colour: a "#RRGGBB" value under the bubble colour keys, else the chat default. */
	public static int getChatBubbleColor(boolean outgoing)
	{
		String value = shared().getString(outgoing ? Constants.PREF_CHAT_BUBBLE_OUTGOING : Constants.PREF_CHAT_BUBBLE_INCOMING, null);
		return value != null ? Color.parseColor(value) : PelroriaIM.getInstance().getResources().getColor(
				outgoing ? R.color.chat_bubble_outgoing : R.color.chat_bubble_incoming);
	}

	/** The theme name, one of Constants.THEME_*. */
	public static String getTheme()
	{
		return shared().getString(Constants.PREF_THEME, Constants.THEME_DEFAULT);
	}

	public String getWallpaperId()
	{
		return Wallpaper.getCurrentWallpaperId();
	}

	public Wallpaper getWallpaper()
	{
		return Wallpaper.getCurrentWallpaper();
	}

	/** A sound value: "none", "vibrate", "system" or the name of a res/raw sound pair. */
	public String getIncomingSoundForeground()
	{
		return prefs.getString(Constants.PREF_SOUND_THEME, "default");
	}

	public String getIncomingSoundBackground()
	{
		return prefs.getString(Constants.PREF_SOUND_THEME_BACKGROUND, "system");
	}

	public String getOutgoingSound()
	{
		return prefs.getString(Constants.PREF_SOUND_SENT, "default");
	}

	public boolean isPushEnabled()
	{
		return prefs.getBoolean(Constants.PREF_PUSH_ENABLED, true);
	}

	/** An android.util.Log priority, stored as its number. */
	public int getLogLevel()
	{
		try
		{
			return Integer.parseInt(prefs.getString(Constants.PREF_LOGLEVEL, "4"));
		}
		catch (NumberFormatException e)
		{
			return android.util.Log.INFO;
		}
	}
}
