package com.pelroria.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.pelroria.im.util.AdUtils;

/**
 * The close button over the chat's ad: it offers to remove the ads.
 */
public class AdCloseButton extends Button implements View.OnClickListener {

	public AdCloseButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void onClick(View v) {
		AdUtils.removeAdClick(v);
	}
}
