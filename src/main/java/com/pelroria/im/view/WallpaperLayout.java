/*
 * Paints a chat background behind its child views: a bitmap, a solid color, or light gray when
 * neither is set. The wallpaper is read from the app preferences when the view attaches to a
 * window, and again when a settings-changed notification carries "chatwallpaper". updateWallpaper
 * applies a given wallpaper directly. setResources turns a wallpaper into the shared bitmap and
 * color fields, which onDraw then reads.
 */
package com.pelroria.im.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.LocalNotification;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.R;
import com.pelroria.im.model.BitmapWallpaper;
import com.pelroria.im.model.ColorWallpaper;
import com.pelroria.im.model.CustomWallpaper;
import com.pelroria.im.model.Wallpaper;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.Util;

public class WallpaperLayout extends LinearLayout implements Notifiable{
	public static final String LOG_TAG = "WallpaperLayout";
	/**
	 * Static, so every instance shares one wallpaper, and setResources in any instance changes it
	 * for all. Color.TRANSPARENT means no color is chosen, as -1 is opaque white.
	 */
	static int color;
	static Bitmap bitmap = null;
	ChatView chatView;
	public WallpaperLayout(Context context) {
		super(context);
		// Without this a LinearLayout skips onDraw, so no wallpaper would be painted.
		setWillNotDraw(false);
	}
	
	public WallpaperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);        
	}
	
	/**
	 * Clearing both shared fields makes onDraw fall back to light gray until a new wallpaper is
	 * set.
	 */
	public void reset() {
		bitmap = null;
		color = Color.TRANSPARENT;
	}
	

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The cast means this layout must be inflated inside an Activity.
		this.chatView = (ChatView) ((Activity)this.getContext()).findViewById(R.id.chatView);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registering here and unregistering in onDetachedFromWindow limits notifications to
		// attached views.
		NotificationCenter.sharedCenter().registerNotification(Type.NOTIFICATION_SETTINGS_CHANGED, null, this);
		setResources();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		NotificationCenter.sharedCenter().unregisterNotification(Type.NOTIFICATION_SETTINGS_CHANGED, null, this);		
	}
	
	@Override
	public void notificationReceived(LocalNotification notification) {
		// Only the chat wallpaper setting triggers a reload; other settings changes are ignored.
		if (notification.getType() == Type.NOTIFICATION_SETTINGS_CHANGED && "chatwallpaper".equals(notification.getData())) {
			setResources();
		}		
	}

	
	@Override
	protected void onDraw(Canvas canvas) {	
		super.onDraw(canvas);
		if (bitmap != null) {			
			// center the bitmap horizontally, but never shift it to the right
			int left = (Util.getContentWidth((Activity)getContext()) - bitmap.getWidth())/2;
			left = Math.min(left, 0);
			canvas.drawBitmap(bitmap, left, 0, new Paint());
		}
		else if (color != Color.TRANSPARENT) {
			canvas.drawColor(color);
		} else {
			canvas.drawColor(Color.LTGRAY);
		}
		
	}
	
	/** Paints the given wallpaper from now on. */
	public void updateWallpaper(Wallpaper wallpaper) {
		setResources(wallpaper);
		// Only this view is invalidated; other instances see the shared change when they next
		// draw.
		invalidate();
	}

	private void setResources() {
		setResources(PelroriaIM.getInstance().getPreferences().getWallpaper());
	}

	private void setResources(Wallpaper wallpaper) {
		if(Log.infoEnabled()) Log.i(LOG_TAG, "setResources, wallpaperId="+PelroriaIM.getInstance().getPreferences().getWallpaperId());
		// Clearing first ensures that a null wallpaper or a failed decode leaves no stale bitmap
		// or color.
		reset();
		
		if (wallpaper != null) {			
			if (wallpaper instanceof BitmapWallpaper) {
				// If the resource fails to decode, control falls through to the checks below.
				bitmap = BitmapFactory.decodeResource(PelroriaIM.getInstance().getApplicationContext().getResources(), ((BitmapWallpaper)wallpaper).getResource());
				if (bitmap != null) {
					bitmap = ResourceUtils.resizeWallpaper(bitmap);
					return;
				}
			}
			if (wallpaper instanceof CustomWallpaper) {
				byte[] imgData = ((CustomWallpaper)wallpaper).getImageData();
				if (imgData != null && imgData.length > 0) {
					// Custom images are not resized; if decoding yields null, the view draws light
					// gray.
					bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
					return;
				}
			}
			if (wallpaper instanceof ColorWallpaper) {
				color = ((ColorWallpaper)wallpaper).getColor();
			} else {
				// Any wallpaper that is not a ColorWallpaper and produced no bitmap above gets the
				// color of the COLOR_LIGHTGRAY wallpaper.
				color = ((ColorWallpaper)Wallpaper.getWallpaperFromId(Wallpaper.COLOR_LIGHTGRAY)).getColor();
				bitmap = null;
			}
		}
	}
}
