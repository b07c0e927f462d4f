/*
 * Stand-in for the Greystripe interstitial (an ad service that cannot be had here): shows a plain
 * placeholder interstitial.
 */
package com.adwhirl.adapters;

import android.app.Activity;

public class GreystripeInterstitial extends PlaceholderInterstitial {

	public GreystripeInterstitial(Activity activity) {
		super(activity, "Greystripe", 0xFF2E7D32);
	}
}
