package com.pelroria.im.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelroria.im.R;
import com.pelroria.im.fragment.ServiceChooserFragment;

/**
 * Lets the user pick the service of a new account and returns it as the "SELECTED_SERVICE" extra.
 */
public class ServiceSelectionActivity extends PelroriaFragmentActivity implements ServiceChooserFragment.Listener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_page_selectservice);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new ServiceChooserFragment()).commit();
		}
	}

	public void serviceSelected(String service) {
		setResult(Activity.RESULT_OK, new Intent().putExtra("SELECTED_SERVICE", service));
		finish();
	}
}
