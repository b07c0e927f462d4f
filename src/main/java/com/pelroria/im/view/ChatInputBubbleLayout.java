package com.pelroria.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

/**
 * The bubble around the chat input: shown and hidden at once, or faded in portrait, where it
 * shrinks to and grows from the minimized icon at the bottom right.
 */
public class ChatInputBubbleLayout extends LinearLayout {
	static final long FADE_DURATION = 250;

	public ChatInputBubbleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHidden() {
		clearAnimation();
		setVisibility(GONE);
	}

	public void setVisible() {
		clearAnimation();
		setVisibility(VISIBLE);
	}

	public boolean isHidden() {
		return getVisibility() != VISIBLE;
	}

	public boolean isVisible() {
		return getVisibility() == VISIBLE;
	}

	public void fadeOut(boolean toMinimized) {
		if (isHidden()) {
			return;
		}
		startAnimation(animation(false, toMinimized));
		setVisibility(GONE);
	}

	/** The keyboard state does not change the animation; the bubble sits above the keyboard either way. */
	public void fadeIn(boolean fromMinimized, boolean keyboardUp) {
		if (isVisible()) {
			return;
		}
		setVisibility(VISIBLE);
		startAnimation(animation(true, fromMinimized));
	}

	private Animation animation(boolean in, boolean minimized) {
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new AlphaAnimation(in ? 0f : 1f, in ? 1f : 0f));
		if (minimized) {
			float from = in ? 0f : 1f, to = in ? 1f : 0f;
			set.addAnimation(new ScaleAnimation(from, to, from, to,
					Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f));
		}
		set.setDuration(FADE_DURATION);
		return set;
	}
}
