/*
 * Stand-in for the InMobi interstitial (an ad service that cannot be had here): shows a plain
 * placeholder interstitial.
 */
package com.adwhirl.adapters;

import android.app.Activity;

public class InMobiInterstitial extends PlaceholderInterstitial {

	public InMobiInterstitial(Activity activity) {
		super(activity, "InMobi", 0xFF6A1B9A);
	}
}
