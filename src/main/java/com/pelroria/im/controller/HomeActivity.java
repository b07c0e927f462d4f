/*
 * Shows one flat buddy list built from every buddy of every online account. The list is rebuilt on
 * each resume and on each accounts-data or buddy-state notification, and those notifications are
 * registered only while the screen is resumed. onCreate also starts signing in the account named
 * by the extra when it is not online yet; an error is shown either from the login call or from
 * notification data. Tapping a row opens ChatActivity with that buddy's chat key, and the menu
 * items start the other screens.
 */
package com.pelroria.im.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroria.im.Constants;
import com.pelroria.im.LocalNotification;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.JTExceptionInfo;
import com.pelroria.im.network.NetworkException;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.util.GUIUtil;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.TextUtils;

import java.util.List;

/**
 * The home screen: signs in the account named by the "home_login_acct" extra and shows the buddy
 * list of the online accounts; a buddy opens its chat. Its menu opens the account, status, group chat
 * and news feed screens.
 */
public class HomeActivity extends AbstractPelroriaActivity implements HomeActivityInterface, Notifiable,
		AdapterView.OnItemClickListener {

	/** Set by screens that close once an account is online, so the buddy list tab shows. */
	public static boolean justLoggedInShowBuddyListTab;

	private ArrayAdapter<BuddyAccount> buddies;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		ListView list = (ListView) findViewById(R.id.buddy_list);
		list.setEmptyView(findViewById(R.id.buddy_list_empty));
		// The row uses simple_list_item_2. super.getView fills text1 from toString, and both lines
		// are then overwritten below.
		buddies = new ArrayAdapter<BuddyAccount>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				BuddyAccount buddy = getItem(position);
				TextView name = (TextView) row.findViewById(android.R.id.text1);
				name.setText(buddy.getDisplay());
				name.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.getModeIconResource(buddy.getMode()), 0, 0, 0);
				name.setCompoundDrawablePadding(ResourceUtils.toPixels(6));
				// For example, a mode text M and a non-blank message "at lunch" give "M: at
				// lunch". A blank message leaves M alone.
				String status = Mode.convertToDisplayStringMode(buddy.getMode(), getResources());
				if (TextUtils.isNotEmptyTrimmed(buddy.getStatusMessage())) {
					status += ": " + buddy.getStatusMessage();
				}
				((TextView) row.findViewById(android.R.id.text2)).setText(status);
				return row;
			}
		};
		list.setAdapter(buddies);
		list.setOnItemClickListener(this);

		UserAccount account = User.getInstance().getUserAccountFromKey(
				getIntent().getStringExtra(Constants.INTENT_KEY_HOME_LOGIN_ACCOUNT));
		// The account is null when the extra is missing or matches no key. An account already
		// online is skipped, so a repeated create does not sign it in again.
		if (account != null && !account.isOnline()) {
			try {
				Server.getInstance().login(account);
			} catch (NetworkException e) {
				GUIUtil.showError(account.getUsernameForDisplay(), e.getMessage(), this);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering only while resumed means notifications reach this screen only when it is
		// visible. The rebuild right after picks up any changes made while paused.
		NotificationCenter.register(Type.ACCOUNTS_DATA_CHANGED, null, this);
		NotificationCenter.register(Type.NOTIFICATION_BUDDY_STATE_CHANGE, null, this);
		showBuddyList();
	}

	@Override
	protected void onPause() {
		NotificationCenter.unregister(Type.ACCOUNTS_DATA_CHANGED, null, this);
		NotificationCenter.unregister(Type.NOTIFICATION_BUDDY_STATE_CHANGE, null, this);
		super.onPause();
	}

	private void showBuddyList() {
		// The adapter is cleared and refilled, and ArrayAdapter notifies the list on each change
		// by default. A buddy found under two online accounts appears twice.
		buddies.clear();
		for (UserAccount account : User.getInstance().getAllOnlineUserAccounts()) {
			for (BuddyAccount buddy : account.getBuddies()) {
				buddies.add(buddy);
			}
		}
	}

	/**
	 * Every notification triggers a full rebuild. When the data is a JTExceptionInfo, its error is
	 * shown first.
	 */
	public void notificationReceived(LocalNotification notification) {
		if (notification.getData() instanceof JTExceptionInfo) {
			GUIUtil.showError(getString(R.string.app_name), ((JTExceptionInfo) notification.getData()).getErrorMessage(), this);
		}
		showBuddyList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// onPrepareOptionsMenu runs each time the menu opens, so these flags follow the current
		// accounts. Join is shown only with at least one online account; the news feed is shown
		// only when getFacebookAppUserAccount returns an account.
		menu.findItem(R.id.joinGroupChat).setVisible(!User.getInstance().getAllOnlineUserAccounts().isEmpty());
		menu.findItem(R.id.newsFeed).setVisible(User.getInstance().getFacebookAppUserAccount() != null);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.accounts:
			// PelroriaIM.isFacebookApp picks which accounts screen opens.
			intent = new Intent(this, PelroriaIM.isFacebookApp() ? AccountFBActivity.class : AccountListActivity.class);
			break;
		case R.id.setStatus:
			intent = new Intent(this, SetStatusActivity.class);
			break;
		case R.id.joinGroupChat:
			// Any online account can join a room: the first one is used (none: the join screen closes).
			List<UserAccount> online = User.getInstance().getAllOnlineUserAccounts();
			intent = new Intent(this, GroupChatJoinActivity.class)
					.putExtra(GroupChatJoinActivity.INTENT_ACCOUNTKEY, online.isEmpty() ? null : online.get(0).getKey());
			break;
		case R.id.newsFeed:
			intent = new Intent(this, FeedActivity.class);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BuddyAccount buddy = buddies.getItem(position);
		Intent intent = new Intent(this, ChatActivity.class);
		// The chat key goes in the same CHAT_KEY extra that ChatActivity reads in onCreate.
		intent.putExtra(ChatActivity.CHAT_KEY, User.getInstance().chatFromBuddyAccount(buddy, true).getChatKey());
		startActivity(intent);
	}
}
