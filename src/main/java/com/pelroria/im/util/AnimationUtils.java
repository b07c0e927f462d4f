/*
 * Builds alpha animations that fade a view in or out over a given duration, all through one
 * private builder that keeps the end state and, when given a callback, runs it once the animation
 * ends.
 */
package com.pelroria.im.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Fades. A fade-in keeps its end state (fillAfter), so a view left INVISIBLE under it stays shown.
 */
public class AnimationUtils
{
	public static Animation fadeIn(long durationMillis)
	{
		return fadeIn(durationMillis, null);
	}

	public static Animation fadeIn(long durationMillis, Runnable onEnd)
	{
		return fade(0f, 1f, durationMillis, onEnd);
	}

	public static Animation fadeOut(long durationMillis, Runnable onEnd)
	{
		return fade(1f, 0f, durationMillis, onEnd);
	}

	private static Animation fade(float from, float to, long durationMillis, final Runnable onEnd)
	{
		AlphaAnimation a = new AlphaAnimation(from, to);
		a.setDuration(durationMillis);
		a.setFillAfter(true);
		// A null callback sets no listener, so nothing runs at the end.
		if (onEnd != null)
			a.setAnimationListener(new Animation.AnimationListener()
			{
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation)
				{
					onEnd.run();
				}
			});
		return a;
	}
}
