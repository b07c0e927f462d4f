package com.pelroria.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A screen's title bar; the screens that host it return it from showStandardTitleBar.
 */
public class TitleBarStandardView extends LinearLayout {

	public TitleBarStandardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
