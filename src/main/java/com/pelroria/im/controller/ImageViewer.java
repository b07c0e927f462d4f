/*
 * Shows an image, named by the intent's data URI, full screen with no title bar. onCreate turns
 * the URI into a file path and uses a cached bitmap for that path and the current orientation if
 * one exists. Otherwise it scales the file to the display width in the background behind a wait
 * dialog, then shows the result or an error. A menu item opens file details for the message id
 * passed in and closes the viewer. finish removes both orientation cache entries for the path.
 */
package com.pelroria.im.controller;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.model.ExternalImage;
import com.pelroria.im.util.BitmapUtils;
import com.pelroria.im.util.FileUtils;
import com.pelroria.im.util.GUIUtil;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.Util;

public class ImageViewer extends AbstractPelroriaActivity {

	private ImageView imageView;
	private String filePath;
	
	@Override
	protected void setTitleFeature() {
		// Turns off the title bar to go with the full-screen flag set in onCreate. Window features
		// must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.fileview);

		Uri imageUri = getIntent().getData();
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();

		filePath = FileUtils.getFilePathFromUri(imageUri, this);
		imageView = (ImageView) findViewById(R.id.fileView);
		Log.i("AbstractPelroriaActivity", "filePath="+filePath);

		Bitmap bitmap = ExternalImage.getBitmapForCacheKey(getCacheKey(Util.isPortrait()));
		if (bitmap != null) {
			// cached bitmap found, use it directly
			imageView.setImageBitmap(bitmap);			
		} else {
			PelroriaIM.getInstance().showWaitDialog("", "Loading Image...");
			BitmapUtils.resizeBitmapExact(filePath, width, true, new BitmapUtils.BitmapResizedListener() {
				public void bitmapResized(byte[] data) {
					PelroriaIM.getInstance().cancelWaitDialogIfPresent();
					// Null data, an empty array, or bytes that fail to decode all fall through to
					// the error dialog below.
					if (data != null && data.length > 0) {
						Bitmap bm = BitmapUtils.getBitmapFromBytes(data);
						if (bm != null) {
							imageView.setImageBitmap(bm);
							return;
						}
					}
					GUIUtil.showError("Error", "Sorry, could not display this image.", ImageViewer.this);					
				}				
			});
		}
		
	}
	
	/**
	 * The key is the file path with one letter appended for orientation. For example, "photo.png"
	 * gives "photo.pngp" in portrait and "photo.pngl" in landscape.
	 */
	private String getCacheKey(boolean portrait) {
		return filePath + (portrait ? "p" : "l");		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.imageview, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean retval = true;
	    if (item.getItemId() == R.id.fileinfo) {
	    	Intent intent = new Intent(this, FileInfo.class);
	    	// Forwards the message id this viewer was started with, or -1 if none was supplied.
	    	intent.putExtra("INTENT_MESSAGE_ID", getIntent().getIntExtra("INTENT_MESSAGE_ID", -1));
	    	startActivity(intent);
	    	finish();
	    }
	    else {
	        retval = super.onOptionsItemSelected(item);
	    }
	    return retval;
	}		

	@Override
	public void finish() {
		// Both keys are removed regardless of the current orientation, so no cached bitmap for
		// this path is left after the viewer closes.
		ExternalImage.remove(getCacheKey(true));
		ExternalImage.remove(getCacheKey(false));
		super.finish();
	}
}
