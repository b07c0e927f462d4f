/*
 * Stand-in for the AdMob interstitial (an ad service that cannot be had here): shows a plain
 * placeholder interstitial.
 */
package com.adwhirl.adapters;

import android.app.Activity;

public class AdMobInterstitial extends PlaceholderInterstitial {

	public AdMobInterstitial(Activity activity) {
		super(activity, "AdMob", 0xFF1565C0);
	}
}
