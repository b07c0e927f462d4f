/*
 * Stand-in for the AdWhirl SDK's banner layout (an ad service that cannot be had here). It has no
 * ad networks: it shows the ad view handed to it through ViewAdRunnable, and showAd / hideAd
 * show or hide the banner.
 */
package com.adwhirl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class AdWhirlLayout extends RelativeLayout {

	public final Handler handler = new Handler(Looper.getMainLooper());

	public AdWhirlLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showAd() {
		setVisibility(VISIBLE);
	}

	public void hideAd() {
		setVisibility(GONE);
	}

	/** Puts an ad view in the banner in place of the one before. */
	public static class ViewAdRunnable implements Runnable {
		private final AdWhirlLayout layout;
		private final ViewGroup adView;

		public ViewAdRunnable(AdWhirlLayout layout, ViewGroup adView) {
			this.layout = layout;
			this.adView = adView;
		}

		public void run() {
			layout.removeAllViews();
			layout.addView(adView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}
}
