/*
 * Base for the FragmentActivity screens. It tracks whether the screen is in the foreground, posts
 * delayed work onto the main thread and hides the soft keyboard.
 */
package com.pelroria.im.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Base of the fragment screens (support-v4 FragmentActivity).
 */
public abstract class PelroriaFragmentActivity extends FragmentActivity {

	/**
	 * The handler is bound to the main looper, so work posted by runOnUiThreadDelayed runs on the
	 * UI thread whichever thread posts it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private boolean active;

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
	}

	@Override
	protected void onPause() {
		// active is cleared before super.onPause runs.
		active = false;
		super.onPause();
	}

	/** True between onResume and onPause. */
	public boolean isActive() {
		return active;
	}

	public void runOnUiThreadDelayed(Runnable r, long delayMillis) {
		handler.postDelayed(r, delayMillis);
	}

	/** Hides the soft keyboard the form's fields may have opened. */
	public void hideKeyboard() {
		View focus = getCurrentFocus();
		// When nothing has focus, the decor view still supplies a window token to hide the
		// keyboard from.
		View v = focus != null ? focus : getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
}
