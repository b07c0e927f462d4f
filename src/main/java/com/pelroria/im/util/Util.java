/*
 * Static helpers that read manifest meta-data, parse numbers, format sizes and dates, query screen
 * configuration and external storage, and build ACTION_VIEW or email intents for the store,
 * website, support and Facebook links. Resources and configuration come from the PelroriaIM
 * Application instance, so only the methods that start or measure an activity take a Context.
 * getMarketIntent picks its store through getPackageInfo, and emailLog builds on
 * getEmailSupportIntent by appending logcat output to its body.
 */
package com.pelroria.im.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;

import com.pelroria.im.Constants;
import com.pelroria.im.PelroriaIM;
import com.pelroria.im.PelroriaParams;
import com.pelroria.im.R;

/**
 * Small helpers: build meta-data, number and date formats, screen state, storage state and the
 * intents of the store, support and Facebook links.
 */
public class Util
{
	static final String LOG_TAG = "Util";

	/**
	 * Milliseconds in one day, 86,400,000, which still fits in an int.
	 */
	public static final int DAY = 24 * 60 * 60 * 1000;

	private static final String FACEBOOK_WEB = "https://m.facebook.com/";

	public static int toInt(String s, int defaultValue)
	{
		try
		{
			// Trims first, so " 42 " gives 42; null, blank or non-numeric text throws and yields
			// defaultValue.
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/** The manifest meta-data value under key, as text; null when unset. */
	public static String getPackageInfo(String key)
	{
		try
		{
			PelroriaIM app = PelroriaIM.getInstance();
			ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			// metaData is null when the manifest declares none; number or boolean values come back
			// through toString.
			Object value = meta == null ? null : meta.get(key);
			return value == null ? null : value.toString();
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "getPackageInfo " + key, e);
			return null;
		}
	}

	public static CharSequence italics(CharSequence text)
	{
		SpannableString s = new SpannableString(text);
		// The span covers the whole text, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted
		// at either end from turning italic.
		s.setSpan(new StyleSpan(Typeface.ITALIC), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	private static Intent view(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets these intents be started from a non-activity context such as the
		// Application.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/** The store page of this app. */
	public static Intent getMarketIntent()
	{
		return getMarketIntent(PelroriaIM.getInstance().getPackageName());
	}

	/** The store page of a package, in the store this build is for (meta-data BUILD_FOR). */
	public static Intent getMarketIntent(String packageName)
	{
		// Any other BUILD_FOR value, including none, leads to the Google store.
		if (Constants.BUILD_AMAZON.equals(getPackageInfo(Constants.BUILD_FOR)))
			return view(Constants.MARKET_URL_AMAZON + packageName);
		return view(Constants.MARKET_INTENT_GOOGLE + packageName);
	}

	/** The website; with upgrade, the store page of the full build. */
	public static Intent getWebsiteIntent(boolean upgrade)
	{
		if (upgrade)
			return view(Constants.MARKET_URL_SEARCH_GOOGLE);
		return view(ResourceUtils.getString(R.string.url_website));
	}

	public static Intent getSupportSiteIntent()
	{
		return view(ResourceUtils.getString(R.string.url_support));
	}

	public static Intent getEmailSupportIntent(String deviceId)
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + ResourceUtils.getString(R.string.email_support)));
		intent.putExtra(Intent.EXTRA_SUBJECT, ResourceUtils.getString(R.string.app_name) + " support");
		intent.putExtra(Intent.EXTRA_TEXT, "Device ID:\n" + deviceId + "\n\n");
		return intent;
	}

	public static void facebookUserProfile(Context context, String uid)
	{
		// The uid is URL-encoded so it cannot break the query string.
		context.startActivity(view(FACEBOOK_WEB + "profile.php?id=" + Uri.encode(uid)));
	}

	public static void facebookAppHome(Context context)
	{
		context.startActivity(view(FACEBOOK_WEB));
	}

	/** Sends the app's recent log lines to support by email. */
	public static void emailLog(Context context)
	{
		StringBuilder log = new StringBuilder();
		try
		{
			// -d dumps the buffer and exits, and -t 500 limits it to the last 500 lines; the
			// output is read to its end.
			Process p = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-t", "500" });
			java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
			for (String line; (line = in.readLine()) != null;)
				log.append(line).append('\n');
			in.close();
		}
		catch (Exception e)
		{
			// On failure the error text stands in for the log, so the email is still offered.
			log.append("log unavailable: ").append(e);
		}
		Intent intent = getEmailSupportIntent(PelroriaParams.getInstance().getDeviceID());
		// Replaces the body set by getEmailSupportIntent with that same device-ID text followed by
		// the log.
		intent.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra(Intent.EXTRA_TEXT) + log);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private static Configuration config()
	{
		return PelroriaIM.getInstance().getResources().getConfiguration();
	}

	public static boolean isPortrait()
	{
		return config().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isHardKeyboardShown()
	{
		return config().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
	}

	/** Height of the activity's content area (below status and title bars). */
	public static int getContentHeight(Activity activity)
	{
		View content = activity.findViewById(android.R.id.content);
		int h = content == null ? 0 : content.getHeight();
		// Before layout the content view reports 0, so the full display height is used instead;
		// getContentWidth does the same for width.
		return h > 0 ? h : activity.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getContentWidth(Activity activity)
	{
		View content = activity.findViewById(android.R.id.content);
		int w = content == null ? 0 : content.getWidth();
		return w > 0 ? w : activity.getResources().getDisplayMetrics().widthPixels;
	}

	/** e.g. 512 gives "512 B", 1536 gives "1.5 KB", 3145728 gives "3.0 MB". */
	public static String formatFileLength(int length)
	{
		// Thresholds are binary: 1023 gives "1023 B" and 1024 gives "1.0 KB"; Locale.US keeps a
		// dot as the decimal mark.
		if (length < 1024)
			return length + " B";
		if (length < 1024 * 1024)
			return String.format(Locale.US, "%.1f KB", length / 1024f);
		return String.format(Locale.US, "%.1f MB", length / (1024f * 1024f));
	}

	public static String formatDateLong(long time)
	{
		// Uses the device's default locale and time zone: a long date with a short time.
		return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(new Date(time));
	}

	public static boolean isMediaCardAvailable()
	{
		String state = Environment.getExternalStorageState();
		// A read-only card counts as available, though isMediaCardWritable reports it as not
		// writable.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean isMediaCardWritable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
