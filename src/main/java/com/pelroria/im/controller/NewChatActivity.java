/*
 * Keeps two lists in step: buddies holds the BuddyAccount objects and names holds the strings the
 * ListView shows, so one list position indexes both. In invite mode only online buddies of the
 * room's account who are not already in the room are listed, with multiple choice, and
 * buttonInvite invites the checked positions. In new-chat mode every buddy of each online account
 * is listed with its account's name, and a tap opens ChatActivity and closes this screen.
 */
package com.pelroria.im.controller;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelroria.im.Constants;
import com.pelroria.im.R;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.GroupChat;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.util.GUIUtil;
import com.pelroria.im.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks buddies. With INTENT_GROUPCHAT_KEY the checked buddies of the room's account are invited
 * into that room; otherwise a tap on a buddy of an online account opens a chat with it, with
 * "INITIAL_MESSAGE" (if given) ready to send.
 */
public class NewChatActivity extends AbstractPelroriaActivity implements Constants, AdapterView.OnItemClickListener
{
	public static final String INITIAL_MESSAGE = "INITIAL_MESSAGE";

	GroupChat groupChat;
	ListView list;
	/**
	 * Item i of this list is the buddy shown at list position i; add keeps that true by appending
	 * to both lists together.
	 */
	final List<BuddyAccount> buddies = new ArrayList<BuddyAccount>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newchat);
		list = (ListView) findViewById(R.id.buddyList);

		String roomKey = getIntent().getStringExtra(INTENT_GROUPCHAT_KEY);
		List<String> names = new ArrayList<String>();
		if (roomKey != null)
		{
			// The cast expects the key to name a GroupChat. An unknown key gives null, and the
			// screen finishes.
			groupChat = (GroupChat) User.getInstance().chatFromChatKey(roomKey, false);
			if (groupChat == null)
			{
				finish();
				return;
			}
			setTitle(R.string.title_invite);
			List<BuddyAccount> inRoom = groupChat.getChatParticipants();
			for (BuddyAccount b : groupChat.getUserAccount().getBuddies())
			{
				// For example, with A online and not in the room, B offline, and C online and in
				// the room, only A is listed.
				if (b.isOnline() && !inRoom.contains(b))
					add(b, names, false);
			}
			list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		}
		else
		{
			setTitle(R.string.title_new_chat);
			// The invite button has no use in new-chat mode, so it is hidden.
			findViewById(R.id.buttonInvite).setVisibility(View.GONE);
			for (UserAccount a : User.getInstance().getAllOnlineUserAccounts())
			{
				for (BuddyAccount b : a.getBuddies())
					add(b, names, true);
			}
			list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
			list.setOnItemClickListener(this);
		}
	}

	private void add(BuddyAccount b, List<String> names, boolean withAccount)
	{
		buddies.add(b);
		// With account labels, a buddy shown as D under an account shown as U reads "D (U)".
		names.add(withAccount ? b.getDisplay() + " (" + b.getUserAccount().getDisplay() + ")" : b.getDisplay());
	}

	/** Invites the checked buddies into the room and closes. */
	public void buttonInvite(View v)
	{
		// get(i) is false for positions that are not checked and for positions missing from the
		// array.
		SparseBooleanArray checked = list.getCheckedItemPositions();
		// A failure stops the loop. Invites already sent stay sent, and the screen stays open with
		// the error.
		try
		{
			for (int i = 0; i < buddies.size(); i++)
			{
				if (checked.get(i))
					groupChat.invite(buddies.get(i).getUsername());
			}
			finish();
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "invite failed", e);
			GUIUtil.showError(R.string.button_invite, e.getMessage(), this);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Chat chat = User.getInstance().chatFromBuddyAccount(buddies.get(position), true);
		Intent i = new Intent(this, ChatActivity.class);
		i.putExtra(ChatActivity.CHAT_KEY, chat.getChatKey());
		// This forwards the extra as it came in, so it stays null when none was given.
		i.putExtra(INITIAL_MESSAGE, getIntent().getStringExtra(INITIAL_MESSAGE));
		startActivity(i);
		// Finishing here means Back from the chat skips this picker.
		finish();
	}
}
