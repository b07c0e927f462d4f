package com.pelroria.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A screen's title bar; the screens that host it return it from showChatTitleBar.
 */
public class TitleBarChatView extends LinearLayout {

	public TitleBarChatView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
