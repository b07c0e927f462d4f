package com.pelroria.im.util;

import java.io.ByteArrayOutputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelroria.im.PelroriaIM;

/**
 * Decoding and scaling of images.
 */
public class BitmapUtils
{
	static final String LOG_TAG = "BitmapUtils";

	public interface BitmapResizedListener
	{
		/** The scaled image as JPEG bytes; null when the file could not be read. */
		void bitmapResized(byte[] data);
	}

	/** Null when the bytes are no image. */
	public static Bitmap getBitmapFromBytes(byte[] data)
	{
		if (data == null || data.length == 0)
			return null;
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * Scales the image file to exactly width pixels wide, keeping its aspect ratio. With async the
	 * work runs on the background worker and the listener is called on the main thread; else both
	 * run on the caller's thread.
	 */
	public static void resizeBitmapExact(final String filePath, final int width, boolean async,
			final BitmapResizedListener listener)
	{
		if (!async)
		{
			listener.bitmapResized(resize(filePath, width));
			return;
		}
		final PelroriaIM app = PelroriaIM.getInstance();
		app.runOnBackgroundThread(new Runnable()
		{
			public void run()
			{
				final byte[] data = resize(filePath, width);
				app.submitTaskOnMainThread(new Runnable()
				{
					public void run()
					{
						listener.bitmapResized(data);
					}
				});
			}
		});
	}

	private static byte[] resize(String filePath, int width)
	{
		try
		{
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			byte[] file = java.nio.file.Files.readAllBytes(new java.io.File(filePath).toPath());
			BitmapFactory.decodeByteArray(file, 0, file.length, bounds);
			if (bounds.outWidth <= 0 || width <= 0)
				return null;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
			while (bounds.outWidth / (opts.inSampleSize * 2) >= width)
				opts.inSampleSize *= 2;
			Bitmap src = BitmapFactory.decodeByteArray(file, 0, file.length, opts);
			if (src == null)
				return null;
			int height = Math.max(1, Math.round(src.getHeight() * (width / (float) src.getWidth())));
			Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return out.toByteArray();
		}
		catch (Throwable t)
		{
			Log.e(LOG_TAG, "resize " + filePath, t);
			return null;
		}
	}
}
