/*
 * Filters every call against one static priority threshold and forwards what passes to
 * android.util.Log.println, adding any throwable's stack trace to the message. The threshold is
 * shared by all callers, so setLevel changes filtering for every later call.
 */
package com.pelroria.im.util;

/**
 * The app's logger over android.util.Log. Messages below the level (android.util.Log priorities,
 * INFO by default) are dropped; null messages and throwables are accepted.
 */
public class Log
{
	private static final String TAG = "PelroriaIM";

	/**
	 * Android priorities rise from VERBOSE (2) through DEBUG, INFO and WARN to ERROR (6); with the
	 * default INFO, v and d calls are dropped while i, w and e pass.
	 */
	private static int level = android.util.Log.INFO;

	public static void setLevel(int priority)
	{
		level = priority;
	}

	public static boolean verboseEnabled()
	{
		return level <= android.util.Log.VERBOSE;
	}

	public static boolean debugEnabled()
	{
		return level <= android.util.Log.DEBUG;
	}

	public static boolean infoEnabled()
	{
		return level <= android.util.Log.INFO;
	}

	public static boolean errorEnabled()
	{
		return level <= android.util.Log.ERROR;
	}

	private static void log(int priority, String tag, String msg, Throwable t)
	{
		// A message below the threshold is dropped, e.g. DEBUG (3) under INFO (4).
		if (priority < level)
			return;
		// String.valueOf turns a null message into the text "null", so println always gets a
		// string.
		String text = String.valueOf(msg);
		if (t != null)
			text += '\n' + android.util.Log.getStackTraceString(t);
		// A null or empty tag falls back to the app-wide TAG.
		android.util.Log.println(priority, tag == null || tag.length() == 0 ? TAG : tag, text);
	}

	public static void v(String tag, String msg)
	{
		log(android.util.Log.VERBOSE, tag, msg, null);
	}

	public static void d(String msg)
	{
		log(android.util.Log.DEBUG, TAG, msg, null);
	}

	public static void d(String tag, String msg)
	{
		log(android.util.Log.DEBUG, tag, msg, null);
	}

	public static void i(String tag, String msg)
	{
		log(android.util.Log.INFO, tag, msg, null);
	}

	public static void w(String tag, String msg)
	{
		log(android.util.Log.WARN, tag, msg, null);
	}

	public static void e(String tag, String msg)
	{
		log(android.util.Log.ERROR, tag, msg, null);
	}

	public static void e(Class<?> cls, String msg)
	{
		log(android.util.Log.ERROR, cls.getSimpleName(), msg, null);
	}

	public static void e(String tag, String msg, Throwable t)
	{
		log(android.util.Log.ERROR, tag, msg, t);
	}
}
