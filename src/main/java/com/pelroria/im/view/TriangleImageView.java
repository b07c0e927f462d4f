/*
 * Draws a filled right triangle over the image in the colour set by updateColor, which the
 * constructor calls with the light colour; each draw rebuilds the path from the view's current
 * size.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelroria.im.R;

/**
 * The tail of the chat input bubble: a triangle pointing down, in the bubble's colour.
 */
public class TriangleImageView extends ImageView {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();

	public TriangleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateColor(false);
	}

	public void updateColor(boolean isDark) {
		paint.setColor(getResources().getColor(
				isDark ? R.color.chat_inputbubble_dark : R.color.chat_inputbubble));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Reset first, or every draw would append another triangle to the same path; the corners
		// are top-left, top-right and bottom-right.
		path.reset();
		path.moveTo(0, 0);
		path.lineTo(getWidth(), 0);
		path.lineTo(getWidth(), getHeight());
		path.close();
		canvas.drawPath(path, paint);
	}
}
