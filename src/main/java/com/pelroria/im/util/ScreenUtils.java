package com.pelroria.im.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.pelroria.im.PelroriaIM;

/**
 * Screen size and orientation, read afresh from the current configuration on every call.
 */
public class ScreenUtils
{
	private static Context context;

	/** Remembers a context for the readings; without it the Application's resources are used. */
	public static void init(Context c)
	{
		context = c;
	}

	private static Resources res()
	{
		return (context != null ? context : PelroriaIM.getInstance()).getResources();
	}

	public static boolean isPortrait()
	{
		return res().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	public static int getScreenWidth()
	{
		return res().getDisplayMetrics().widthPixels;
	}

	public static int toPixels(int dp)
	{
		return Math.round(dp * res().getDisplayMetrics().density);
	}
}
