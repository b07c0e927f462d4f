package com.pelroria.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * The banner a screen shows its errors in; hidden until an error comes.
 */
public class MessageView extends TextView {

	public MessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showError(String msg) {
		setText(msg);
		setVisibility(View.VISIBLE);
	}

	public void hideMessage() {
		setText(null);
		setVisibility(View.GONE);
	}
}
