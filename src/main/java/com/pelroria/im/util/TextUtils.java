/*
 * Null-safe emptiness and equality checks on strings; the trimmed variants also count
 * whitespace-only text as empty.
 */
package com.pelroria.im.util;

/**
 * Null-safe string tests.
 */
public class TextUtils
{
	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s)
	{
		return !isEmpty(s);
	}

	public static boolean isEmptyTrimmed(String s)
	{
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotEmptyTrimmed(String s)
	{
		return !isEmptyTrimmed(s);
	}

	/** Null and "" count as equal. */
	public static boolean equalsNullableEmpty(String a, String b)
	{
		// When a is null or "", b must be empty too; otherwise a plain equals, so "x" against null
		// gives false.
		return isEmpty(a) ? isEmpty(b) : a.equals(b);
	}
}
