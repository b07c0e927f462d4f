/*
 * Lists the accounts in a scrolling grouped container that is rebuilt on every resume, with an add
 * row last. Each account row carries its key as its tag. A click opens AccountActivity, with that
 * key as ACCOUNT_KEY for an account row and with no extra for the add row.
 */
package com.pelroria.im.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelroria.im.R;
import com.pelroria.im.model.Theme;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.view.BackgroundStateListDrawable;
import com.pelroria.im.view.ContainerView;

import java.util.List;

/**
 * Lists the accounts: a tap edits one, the last row adds one. Started with "ADD_ACCOUNT" it opens
 * the add flow at once.
 */
public class AccountListActivity extends AbstractPelroriaActivity implements View.OnClickListener {

	private ScrollView scroll;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scroll = new ScrollView(this);
		setContentView(scroll);
		// Runs only on a fresh start, so a rotation or restore does not open the add screen again.
		if (savedInstanceState == null && getIntent().getBooleanExtra("ADD_ACCOUNT", false)) {
			startActivity(new Intent(this, AccountActivity.class));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt each time, as an add or edit screen may have changed the accounts.
		scroll.removeAllViews();
		ContainerView group = (ContainerView) mInflater.inflate(R.layout.container, scroll, false);
		scroll.addView(group);
		List<UserAccount> accounts = User.getInstance().getAllUserAccountsAsList();
		for (int i = 0; i < accounts.size(); i++) {
			UserAccount account = accounts.get(i);
			View row = mInflater.inflate(R.layout.container_account, group, false);
			// The first row gets the 't' background and the rest 'm'; the add row below ends the
			// group.
			row.setBackgroundDrawable(new BackgroundStateListDrawable(i == 0 ? 't' : 'm'));
			((ImageView) row.findViewById(R.id.avatar)).setImageBitmap(account.iconForDisplay());
			TextView name = (TextView) row.findViewById(R.id.accountName);
			name.setText(account.getDisplay());
			name.setTextColor(Theme.getPrimaryTextColor());
			((ImageView) row.findViewById(R.id.serviceIcon)).setImageResource(ResourceUtils
					.getServiceIconResource(account.getService()));
			// onClick reads this tag; the add row has none.
			row.setTag(account.getKey());
			row.setOnClickListener(this);
			group.addView(row);
		}
		TextView add = (TextView) mInflater.inflate(R.layout.container_text, group, false);
		// The add row's background letter depends on whether it is alone in the group ('s') or
		// follows account rows ('b').
		add.setBackgroundDrawable(new BackgroundStateListDrawable(accounts.isEmpty() ? 's' : 'b'));
		add.setText(R.string.title_page_addaccount);
		add.setTextColor(Theme.getBlueTextColor());
		add.setOnClickListener(this);
		group.addView(add);
	}

	public void onClick(View v) {
		Intent i = new Intent(this, AccountActivity.class);
		// A tag marks an account row, and its key tells AccountActivity which account to edit.
		// Without a tag, AccountActivity opens as it does from the add flow in onCreate.
		if (v.getTag() != null) {
			i.putExtra("ACCOUNT_KEY", (String) v.getTag());
		}
		startActivity(i);
	}
}
