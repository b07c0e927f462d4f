/*
 * Builds a form table whose rows pair a secondary-coloured label with a value view, all added
 * through addRow, which sets padding, vertical centring and the grouped-block background for the
 * shape char. The public add methods create the value view, a themed TextView, single-line
 * EditText or Spinner, and return the new row so callers can reach its input.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.pelroria.im.R;
import com.pelroria.im.model.Theme;
import com.pelroria.im.util.ScreenUtils;

/**
 * A grouped block of form rows, each a label and a value: read-only text, a text input
 * (R.id.textInput) or a spinner (R.id.spinnerInput). The shape char is the row's place in the
 * block, as for BackgroundStateListDrawable.
 */
public class ContainerTableView extends TableLayout {

	public ContainerTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Column 1 holds the value views: stretching lets them fill the rest of the row, and
		// shrinking lets long values wrap instead of widening the table past the screen.
		setColumnStretchable(1, true);
		setColumnShrinkable(1, true);
	}

	public TableRow addLabelRow(String label, String value, char shape) {
		return addLabelRow(label, value, false, shape);
	}

	public TableRow addLabelRow(String label, String value, boolean bold, char shape) {
		TextView text = new TextView(getContext());
		text.setText(value);
		text.setTextColor(Theme.getPrimaryTextColor());
		if (bold) {
			text.setTypeface(Typeface.DEFAULT_BOLD);
		}
		return addRow(label, text, shape);
	}

	public TableRow addTextInputRow(String label, String value, char shape) {
		return addTextInputRow(label, value, false, shape);
	}

	public TableRow addTextInputRow(String label, String value, boolean numeric, char shape) {
		EditText edit = new EditText(getContext());
		// Every text input row gets the same id, so a row's input is found by searching within the
		// returned row.
		edit.setId(R.id.textInput);
		edit.setSingleLine();
		edit.setText(value);
		if (numeric) {
			edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		return addRow(label, edit, shape);
	}

	public TableRow addSpinnerInputRow(String label, char shape) {
		Spinner spinner = new Spinner(getContext());
		spinner.setId(R.id.spinnerInput);
		return addRow(label, spinner, shape);
	}

	private TableRow addRow(String label, View value, char shape) {
		TableRow row = new TableRow(getContext());
		row.setGravity(Gravity.CENTER_VERTICAL);
		// 8dp in pixels: at density 2.0 pad is 16 px, with 8 px at top and bottom.
		int pad = ScreenUtils.toPixels(8);
		row.setPadding(pad, pad / 2, pad, pad / 2);
		// Any char other than 's', 't' or 'b' gives square corners, as 'm' does.
		row.setBackgroundDrawable(new BackgroundStateListDrawable(shape));
		TextView labelView = new TextView(getContext());
		labelView.setText(label);
		labelView.setTextColor(Theme.getSecondaryTextColor());
		// Right padding keeps a gap between the label and value columns.
		labelView.setPadding(0, 0, pad, 0);
		row.addView(labelView);
		row.addView(value);
		addView(row);
		return row;
	}
}
