/*
 * Stand-in for the ad networks' interstitials (ad services that cannot be had here): a plain
 * full-screen placeholder naming the network, closed by a tap.
 */
package com.adwhirl.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

class PlaceholderInterstitial {

	final Dialog dialog;

	PlaceholderInterstitial(Activity activity, String network, int color) {
		dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		TextView text = new TextView(activity);
		text.setText(network + " interstitial\n(tap to close)");
		text.setTextColor(Color.WHITE);
		text.setTextSize(24);
		text.setGravity(Gravity.CENTER);
		text.setBackgroundColor(color);
		text.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(text);
		dialog.show();
	}
}
