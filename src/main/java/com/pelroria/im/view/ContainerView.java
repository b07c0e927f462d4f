package com.pelroria.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A grouped block of rows, stacked top to bottom; each row draws its part of the block with a
 * BackgroundStateListDrawable.
 */
public class ContainerView extends LinearLayout {

	public ContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}
}
