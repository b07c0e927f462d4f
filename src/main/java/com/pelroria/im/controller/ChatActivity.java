/*
 * Hosts one chat. onCreate resolves the chat from the key extra and finishes when there is none;
 * otherwise it binds the chat to the ChatView, pre-fills any initial text and registers for ad
 * updates. The lifecycle methods forward resume and pause to the ChatView, and onDestroy removes
 * the ChatView's and this activity's notification registrations. Configuration changes are diffed
 * against a stored copy, so only orientation and hardware-keyboard changes reach the ChatView. The
 * menu opens room info for group chats; every other item slides open the chat switcher.
 */
package com.pelroria.im.controller;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.adwhirl.AdWhirlLayout;
import com.pelroria.im.LocalNotification;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.R;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.FileTransfer;
import com.pelroria.im.model.GroupChat;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.User;
import com.pelroria.im.util.AdUtils;
import com.pelroria.im.view.ChatView;
import com.pelroria.im.view.MessageItem;

/**
 * Shows one chat, named by its key in the "CHAT_KEY" extra, in a ChatView; a file message opens FileInfo.
 */
public class ChatActivity extends AbstractPelroriaActivity implements AdapterView.OnItemClickListener, Notifiable {
	/**
	 * This is the extra key that HomeActivity and NewChatActivity fill when they open a chat.
	 */
	public static final String CHAT_KEY = "CHAT_KEY";

	private Chat chat;
	private ChatView chatView;
	/**
	 * Holds a snapshot of the last configuration seen; onConfigurationChanged diffs each new one
	 * against it and then replaces it.
	 */
	private Configuration config;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		chat = User.getInstance().chatFromChatKey(getIntent().getStringExtra(CHAT_KEY), false);
		if (chat == null) {
			finish();
			return;
		}
		setTitle(chat.getDisplay());
		// The copy constructor keeps the stored snapshot separate from the object getResources
		// returns.
		config = new Configuration(getResources().getConfiguration());
		setContentView(R.layout.chat);
		chatView = (ChatView) findViewById(R.id.chatView);
		chatView.setChatStream(chat);
		((ListView) findViewById(R.id.history)).setOnItemClickListener(this);
		String initial = getIntent().getStringExtra(NewChatActivity.INITIAL_MESSAGE);
		// NewChatActivity forwards this extra, and it is null when none was given, so usually
		// nothing is inserted.
		if (initial != null)
			chatView.insertText(initial, true);
		if (AdUtils.areAdsEnabled()) {
			AdUtils.showHouseAd((AdWhirlLayout) findViewById(R.id.adview));
		}
		AdUtils.checkShowInterstitial(this);
		// The matching unregister call is in onDestroy.
		NotificationCenter.sharedCenter().registerNotification(Notifiable.Type.NOTIFICATION_ADS_UPDATED, null, this);
	}

	/** Ads turned off (the remove-ads purchase) leave the open chat at once. */
	public void notificationReceived(LocalNotification notification) {
		// This only hides the ad; ads becoming enabled again does not show it from here.
		if (!AdUtils.areAdsEnabled()) {
			hideAdPortrait();
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		InstantMessage msg = ((MessageItem) parent.getItemAtPosition(position)).getMessage();
		if (msg instanceof FileTransfer) {
			startActivity(new Intent(this, FileInfo.class).putExtra(FileInfo.INTENT_MESSAGE_ID, msg.getId()));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// chatView stays null when onCreate finished early because no chat matched, and this guard
		// keeps resume from using it.
		if (chatView != null) {
			chatView.onActivityResume();
			if (!AdUtils.areAdsEnabled()) {
				hideAdPortrait();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (chatView != null) {
			chatView.setActive(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The same guard applies here. chat is non-null whenever chatView is, so
		// chat.getPeerAccount is never reached on a null chat.
		if (chatView != null) {
			NotificationCenter center = NotificationCenter.sharedCenter();
			center.unregisterNotification(Notifiable.Type.NOTIFICATION_CHAT_MESSAGE_POSTED, chat, chatView);
			center.unregisterNotification(Notifiable.Type.NOTIFICATION_CHAT_ROOM_EVENT, chat, chatView);
			center.unregisterNotification(Notifiable.Type.NOTIFICATION_BUDDY_STATE_CHANGE, chat.getPeerAccount(), chatView);
			center.unregisterNotification(Notifiable.Type.NOTIFICATION_SETTINGS_CHANGED, null, chatView);
			center.unregisterNotification(Notifiable.Type.NOTIFICATION_ADS_UPDATED, null, this);
		}
	}

	/** Rotation and the hardware keyboard are handled here (configChanges), without a restart. */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// diff returns a bit mask of the fields that differ. Rotating from portrait to landscape
		// sets CONFIG_ORIENTATION, and the snapshot is then replaced so the next diff starts from
		// the new state.
		int changes = config.diff(newConfig);
		config = new Configuration(newConfig);
		if ((changes & ActivityInfo.CONFIG_ORIENTATION) != 0) {
			// This passes true for every orientation other than landscape, including undefined or
			// square.
			chatView.orientationChanged(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE);
		}
		if ((changes & ActivityInfo.CONFIG_KEYBOARD_HIDDEN) != 0) {
			// This passes true when a hardware keyboard is exposed (HARDKEYBOARDHIDDEN_NO).
			chatView.hardwareKBStateChanged(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
		}
	}

	/** The send button's click (android:onClick in the layout). */
	public void onSendClick(View v) {
		chatView.sendMessage();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// This item has no id, so selecting it falls to the last branch of onOptionsItemSelected.
		menu.add(R.string.chat_switch);
		if (chat instanceof GroupChat) {
			menu.add(0, R.id.roomInfo, 0, R.string.menu_room_info);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.roomInfo) {
			startActivity(new Intent(this, GroupChatInfoActivity.class)
					.putExtra(GroupChatInfoActivity.INTENT_GROUP_CHAT_KEY, chat.getChatKey()));
			return true;
		}
		// Every item other than roomInfo lands here, which in practice is the chat-switch item.
		chatView.getChatSwitchView().slideOpen();
		return true;
	}

	/** Shows the ad over the top of the chat, when ads are on. */
	public void showAdPortrait() {
		if (AdUtils.areAdsEnabled()) {
			chatView.showAd();
			findViewById(R.id.adview_close).setVisibility(View.VISIBLE);
		}
	}

	public void hideAdPortrait() {
		chatView.hideAd();
		findViewById(R.id.adview_close).setVisibility(View.GONE);
	}
}
