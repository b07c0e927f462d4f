/*
 * Shows a group chat's header, the user's own account, and its current and former participants,
 * with leave, rejoin and invite actions. onResume looks the chat up from the intent key, registers
 * for that chat's room state and event notifications, and builds every section; onPause
 * unregisters with the same chat object. Each notification posts a rebuild to the main thread, and
 * buildViewQueued collapses a burst of them into one pending rebuild, which buildView clears when
 * it runs. Tapping a participant row whose account is a BuddyAccount opens that buddy's info
 * screen.
 */
package com.pelroria.im.controller;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.LocalNotification;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.R;
import com.pelroria.im.model.Account;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.GroupChat;
import com.pelroria.im.model.GroupChatAccount;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.Theme;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.util.GUIUtil;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.view.BackgroundStateListDrawable;
import com.pelroria.im.view.ContainerView;

import java.util.Arrays;
import java.util.List;

public class GroupChatInfoActivity extends AbstractPelroriaActivity implements OnClickListener, Notifiable
{
	static final String INTENT_GROUP_CHAT_KEY = "GCHAT_KEY";
	/**
	 * Request code passed with the invite screen when it is started for a result.
	 */
	static final int RESULT_INVITEES = 1;

	GroupChat groupChat;

	LinearLayout myAccountView;
	TextView activeParticipantsTitle;
	LinearLayout activeParticipantsTable;
	TextView inactiveParticipantsTitle;
	LinearLayout inactiveParticipantsTable;
	Button buttonLeave;
	Button buttonRejoin;
	Button buttonInvite;
	
	/**
	 * True from the moment a rebuild is posted until buildView finishes with a chat present. While
	 * it is true, further notifications post nothing.
	 */
	private boolean buildViewQueued;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.groupchatinfo);

		myAccountView = (LinearLayout) findViewById(R.id.myUserAccount);

		activeParticipantsTitle = (TextView) findViewById(R.id.activeInChatTitle);
		activeParticipantsTable = (LinearLayout) findViewById(R.id.activeInChat);

		inactiveParticipantsTitle = (TextView) findViewById(R.id.noLongerInChatTitle);
		inactiveParticipantsTable = (LinearLayout) findViewById(R.id.noLongerInChat);

		buttonLeave = (Button) findViewById(R.id.buttonLeave);
		buttonRejoin = (Button) findViewById(R.id.buttonRejoin);
		buttonInvite = (Button) findViewById(R.id.buttonInvite);
	}

	/**
	 * Failures while leaving the chat are logged and shown in an error dialog instead of being
	 * thrown to the caller.
	 */
	public void buttonLeave(View v)
	{
		try
		{
			groupChat.leaveChat();
		}
		catch (Exception e)
		{
			if (Log.errorEnabled())
				Log.e("AbstractPelroriaActivity", "error while removing contact", e);
			GUIUtil.showError("Leave Chat", e.getMessage(), this);
		}
	}

	public void buttonRejoin(View v)
	{
		try
		{
			groupChat.rejoinChat(null);
		}
		catch (Exception e)
		{
			if (Log.errorEnabled())
				Log.e("AbstractPelroriaActivity", "error while removing contact", e);
			GUIUtil.showError("Leave Chat", e.getMessage(), this);
		}
	}

	public void buttonInvite(View v)
	{
		Intent i = new Intent(this, NewChatActivity.class);
		// The invite screen receives this chat's key under its own extra name.
		i.putExtra(NewChatActivity.INTENT_GROUPCHAT_KEY, groupChat.getChatKey());
		startActivityForResult(i, RESULT_INVITEES);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Intent i = getIntent();
		String key = i.getStringExtra(INTENT_GROUP_CHAT_KEY);

		// The chat is looked up again on every resume, so groupChat is null when the key matches
		// no chat, and buildView then draws nothing.
		groupChat = (GroupChat) User.getInstance().chatFromChatKey(key, false);

		NotificationCenter.sharedCenter().registerNotification(
		        Notifiable.Type.NOTIFICATION_CHAT_ROOM_STATE_CHANGE, groupChat, this);
		NotificationCenter.sharedCenter().registerNotification(
		        Notifiable.Type.NOTIFICATION_CHAT_ROOM_EVENT, groupChat, this);

		buildView();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Unregisters with the same groupChat object that onResume registered. This has to happen
		// before the next onResume replaces the field.
		NotificationCenter.sharedCenter().unregisterNotification(
		        Notifiable.Type.NOTIFICATION_CHAT_ROOM_STATE_CHANGE, groupChat, this);
		NotificationCenter.sharedCenter().unregisterNotification(
		        Notifiable.Type.NOTIFICATION_CHAT_ROOM_EVENT, groupChat, this);
	}

	private void buildView()
	{
		if (groupChat != null)
		{
			buildHeaderView();
		
			// The own account is wrapped in a one-element list. That gives it the 's' single-row
			// background, no title and no click handling.
			buildParticipantViews(Arrays.asList(new UserAccount[] { groupChat.getUserAccount() }), null, myAccountView, false);
			buildParticipantViews(groupChat.getChatParticipants(), activeParticipantsTitle, activeParticipantsTable, true);
			buildParticipantViews(groupChat.getParticipantsNoLongerInChat(), inactiveParticipantsTitle, inactiveParticipantsTable, true);
			
			// Invite and Leave depend only on being in the room, while Rejoin follows
			// isRejoinAvailable on its own.
			buttonInvite.setVisibility(groupChat.isInRoom() ? View.VISIBLE : View.GONE);
			buttonRejoin.setVisibility(groupChat.isRejoinAvailable() ? View.VISIBLE : View.GONE);
			buttonLeave.setVisibility(groupChat.isInRoom() ? View.VISIBLE : View.GONE);
			
			buildViewQueued = false;
		}
	}
	
	private void buildParticipantViews(List participants, TextView titleView, LinearLayout listTable, boolean allowClickForBuddyPage)
	{
		// Rows are rebuilt from scratch each time: the table is cleared and one new container view
		// holds every row.
		listTable.removeAllViews();
		
		ContainerView groupview = (ContainerView) this.mInflater.inflate(
		        R.layout.container, listTable, false);
		listTable.addView(groupview);
		
		// An empty list hides both its title and its table. The own-account section passes no
		// title, so only its table is toggled.
		if (titleView != null)
			titleView.setVisibility(participants.isEmpty() ? View.GONE : View.VISIBLE);
		listTable.setVisibility(participants.isEmpty() ? View.GONE : View.VISIBLE);

		char pos = 0;
		int i = 0;
		for (Object pobj : participants)
		{

			// The background position comes from the index. A single participant gets 's';
			// otherwise the first gets 't', the last 'b' and the rest 'm', so three participants
			// give t, m, b.
			if (participants.size() == 1)
				pos = 's';
			else if (i == 0)
				pos = 't';
			else if (i == participants.size() - 1)
				pos = 'b';
			else
				pos = 'm';

			View view = this.mInflater.inflate(R.layout.container_account, listTable, false);
			view.setBackgroundDrawable(new BackgroundStateListDrawable(pos));
			groupview.addView(view);

			// Every list entry must be an Account, or this cast throws.
			Account p = (Account) pobj;

			ImageView img = (ImageView) view.findViewById(R.id.avatar);
			img.setImageBitmap(p.iconForDisplay());

			TextView t = (TextView) view.findViewById(R.id.accountName);
			t.setText(p.getDisplay());
			t.setTextColor(Theme.getPrimaryTextColor());

			// serviceImg
			ImageView serviceImg = (ImageView) view.findViewById(R.id.serviceIcon);
			serviceImg.setImageResource(ResourceUtils.getServiceIconResource(p.getService()));

			if (allowClickForBuddyPage)
			{
				view.setClickable(true);
				view.setFocusable(true);
				// The account stored as the tag is what onClick reads back to pick the buddy page.
				view.setTag(p);
				view.setOnClickListener(this);
			}
			else
			{
				view.setClickable(false);
				view.setFocusable(false);
			}
			i++;
		}
	}

	public void onClick(View v)
	{
		// Only rows tagged with a BuddyAccount open a buddy page. Taps on rows holding other
		// account types do nothing.
		if (v.getTag() != null && v.getTag() instanceof BuddyAccount)
		{
			launchBuddyInfoActivity((BuddyAccount)(v.getTag()));
		}
	}

	private void launchBuddyInfoActivity(BuddyAccount buddyAcct)
	{
		final String acctKey = buddyAcct.getKey();

		Intent i = new Intent(this, BuddyInfoActivity.class);
		// The buddy screen receives the account key under BUDDY_KEY.
		i.putExtra("BUDDY_KEY", acctKey);

		startActivity(i);
	}
	
	/**
	 * This method draws chat info on the header view
	 */
	private void buildHeaderView()
	{
		ImageView avatarview = (ImageView) findViewById(R.id.header_avatarImg);
		TextView accountName = (TextView) findViewById(R.id.header_accountName);
		TextView statusView = (TextView) findViewById(R.id.header_statusMessage);
		ImageView serviceIcon = (ImageView) findViewById(R.id.header_serviceImg);
		Drawable iconDrawable = null;

		GroupChatAccount grpChatAcct = groupChat.getGroupChatAccount();
		iconDrawable = ResourceUtils.getModeIconDrawable(grpChatAcct);

		avatarview.setImageBitmap(grpChatAcct.iconForDisplay());
		accountName.setText(grpChatAcct.getDisplay());

		String status = grpChatAcct.getStatusMessage();
		// The mode icon is drawn to the left of the status text.
		statusView.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);

		// A blank or whitespace-only status message is replaced by the display text for the
		// account's mode.
		if (TextUtils.isEmptyTrimmed(status))
		{
			Mode mode = grpChatAcct.getMode();
			status = Mode.convertToDisplayStringMode(mode, getResources());
		}

		statusView.setText(status);

		serviceIcon.setImageResource(ResourceUtils.getServiceIconResource(grpChatAcct.getService()));
	}

	@Override
	public void notificationReceived(LocalNotification notification)
	{
		// Every notification type leads to the same full rebuild. The flag is set right after
		// posting, so notifications that arrive before the rebuild runs are dropped.
		if (!buildViewQueued)
		{
			// Rebuild the view once on the main thread
			PelroriaIM.getInstance().submitTaskOnMainThread(new Runnable()
			{
				public void run()
				{
					buildView();
				}
			});
			buildViewQueued = true;
		}
	}
}
