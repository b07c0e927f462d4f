package com.pelroria.im.controller;

import android.app.Activity;
import android.os.Bundle;

/**
 * Creation does nothing beyond the base Activity setup.
 */
public class InboxActivity extends Activity {

	private static String LOG_TAG = "InboxActivity";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
