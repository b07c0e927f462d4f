package com.pelroria.im.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * File paths behind Uris.
 */
public class FileUtils
{
	static final String LOG_TAG = "FileUtils";

	/** The file system path of a file: or media content: Uri; null when there is none. */
	public static String getFilePathFromUri(Uri uri, Context context)
	{
		if (uri == null)
			return null;
		if ("content".equals(uri.getScheme()))
		{
			Cursor c = null;
			try
			{
				c = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
				if (c != null && c.moveToFirst())
					return c.getString(0);
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "path of " + uri, e);
			}
			finally
			{
				if (c != null)
					c.close();
			}
			return null;
		}
		return uri.getPath();
	}
}
