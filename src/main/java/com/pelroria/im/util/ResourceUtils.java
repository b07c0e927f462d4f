package com.pelroria.im.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.model.Account;
import com.pelroria.im.model.Mode;

/**
 * Resources reached without a Context, through the Application: strings, sizes, and the icons and
 * labels per service and per mode.
 */
public class ResourceUtils
{
	private static Resources res()
	{
		return PelroriaIM.getInstance().getResources();
	}

	public static String getString(int resId)
	{
		return res().getString(resId);
	}

	public static float getDisplayDensity()
	{
		return res().getDisplayMetrics().density;
	}

	public static int toPixels(int dp)
	{
		return Math.round(dp * getDisplayDensity());
	}

	/** Scales a wallpaper to cover the screen, keeping its aspect ratio. */
	public static Bitmap resizeWallpaper(Bitmap src)
	{
		DisplayMetrics dm = res().getDisplayMetrics();
		float scale = Math.max(dm.widthPixels / (float) src.getWidth(), dm.heightPixels / (float) src.getHeight());
		int w = Math.max(1, Math.round(src.getWidth() * scale));
		int h = Math.max(1, Math.round(src.getHeight() * scale));
		if (w == src.getWidth() && h == src.getHeight())
			return src;
		return Bitmap.createScaledBitmap(src, w, h, true);
	}

	/** The label of the user name row: "ICQ #", "Email" or "Screen name". */
	public static String getUserNameLabel(String service)
	{
		return byUserNameKind(service, R.string.label_username_icq, R.string.label_username_email, R.string.label_username);
	}

	public static CharSequence getUserNameHint(String service)
	{
		return byUserNameKind(service, R.string.hint_username_icq, R.string.hint_username_email, R.string.hint_username);
	}

	/** The string for the service's kind of user name: an ICQ number, an email address, or a name. */
	private static String byUserNameKind(String service, int icq, int email, int name)
	{
		if ("icq".equals(service))
			return getString(icq);
		boolean isEmail = "msn".equals(service) || "gtalk".equals(service) || "jabber".equals(service)
				|| "msim".equals(service) || "fbim".equals(service);
		return getString(isEmail ? email : name);
	}

	/** The icon of a service id (drawable service_<id>); the app icon for an unknown one. */
	public static int getServiceIconResource(String service)
	{
		int id = service == null ? 0 : res().getIdentifier("service_" + service, "drawable",
				PelroriaIM.getInstance().getPackageName());
		return id != 0 ? id : R.drawable.icon;
	}

	public static int getModeIconResource(Mode mode)
	{
		if (mode == null || mode == Mode.MODE_AVAILABLE)
			return R.drawable.mode_available;
		switch (mode)
		{
		case MODE_OFFLINE:
			return R.drawable.mode_offline;
		case MODE_BUSY:
			return R.drawable.mode_busy;
		case MODE_INVISIBLE:
			return R.drawable.mode_invisible;
		default:
			return R.drawable.mode_away;
		}
	}

	/** The icon of the account's current mode; null when it has none. */
	public static Drawable getModeIconDrawable(Account account)
	{
		if (account == null || account.getMode() == null)
			return null;
		return getDrawableForResource(getModeIconResource(account.getMode()));
	}

	public static BitmapDrawable getDrawableForResource(int resId)
	{
		return new BitmapDrawable(res(), BitmapFactory.decodeResource(res(), resId));
	}

	public static Bitmap getEmptyIconBitmap()
	{
		return BitmapFactory.decodeResource(res(), R.drawable.icon_empty);
	}
}
