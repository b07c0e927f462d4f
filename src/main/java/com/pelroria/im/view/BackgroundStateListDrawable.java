package com.pelroria.im.view;

import com.pelroria.im.R;
import com.pelroria.im.drawable.SelectBackground;

/**
 * The background of a row in a grouped block: 's' a row alone (rounded top and bottom), 't' the
 * first row (rounded top), 'm' a middle row (square), 'b' the last row (rounded bottom).
 */
public class BackgroundStateListDrawable extends SelectBackground {

	public BackgroundStateListDrawable(char shape) {
		super(R.color.container_row, R.color.container_row_pressed, shape == 's' || shape == 't',
				shape == 's' || shape == 'b');
	}
}
