/*
 * Stand-in for the Millenial interstitial (an ad service that cannot be had here): shows a plain
 * placeholder interstitial.
 */
package com.adwhirl.adapters;

import android.app.Activity;

public class MillenialInterstitial extends PlaceholderInterstitial {

	public MillenialInterstitial(Activity activity) {
		super(activity, "Millenial", 0xFFC62828);
	}
}
