package com.pelroria.im.controller;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;

/**
 * Base of the app's screens: sets the title feature before any content, and keeps the inflater
 * the screens build their rows with.
 */
public abstract class AbstractPelroriaActivity extends Activity {

	public static final String LOG_TAG = "AbstractPelroriaActivity";

	protected LayoutInflater mInflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTitleFeature();
		super.onCreate(savedInstanceState);
		mInflater = getLayoutInflater();
	}

	/** Screens that show the window title keep it; the others drop it. */
	protected boolean hasTitlebar() {
		return true;
	}

	/** Called before any content is set. */
	protected void setTitleFeature() {
		if (!hasTitlebar()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
	}
}
