package com.pelroria.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The title above a grouped block (layout container_title).
 */
public class ContainerTitleView extends TextView {

	public ContainerTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
