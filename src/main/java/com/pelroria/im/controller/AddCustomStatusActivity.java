package com.pelroria.im.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.StatusRow;

/**
 * Takes a custom message for the mode given as the int extra "Mode", saves it as a custom status
 * and returns it as the extra "NEW_STATUS".
 */
public class AddCustomStatusActivity extends AbstractPelroriaActivity {

	private Mode mode;
	private EditText message;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_custom_status);
		mode = Mode.fromInt(getIntent().getIntExtra("Mode", Mode.MODE_AVAILABLE.getMode()));
		setTitle(getString(R.string.title_page_addcustomstatus) + " - " + Mode.convertToDisplayStringMode(mode, getResources()));
		message = (EditText) findViewById(R.id.customStatus);
	}

	public void save(View button) {
		String text = message.getText().toString().trim();
		if (text.length() == 0) {
			message.setError(getString(R.string.label_status_custommsg_empty));
			return;
		}
		StatusRow row = new StatusRow(mode, text, true);
		PelroriaIM.getInstance().addCustomStatus(row);
		setResult(RESULT_OK, new Intent().putExtra("NEW_STATUS", row));
		finish();
	}
}
