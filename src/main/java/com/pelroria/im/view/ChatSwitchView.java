/*
 * Lists every chat from User except the current one as a button tagged with its chat key; pressing
 * one starts ChatActivity for that key and finishes the present activity. setChat must come before
 * slideOpen or slideClosed, since those tell the stored ChatView when the panel opens and closes.
 */
package com.pelroria.im.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelroria.im.R;
import com.pelroria.im.controller.ChatActivity;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.ChatStream;
import com.pelroria.im.model.User;

/**
 * A panel with a button for each other open chat. While it is visible it counts as open; a
 * button leaves this chat for the chosen one.
 */
public class ChatSwitchView extends LinearLayout implements View.OnClickListener {
	private ChatView chatView;
	private ChatStream current;

	public ChatSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setChat(ChatView view, ChatStream stream) {
		chatView = view;
		current = stream;
		update();
	}

	/**
	 * Rebuilds all buttons on each call, so chats opened or closed since the last call show up;
	 * with no other chat a single text saying so is shown.
	 */
	public void update() {
		removeAllViews();
		for (Chat chat : User.getInstance().getAllChats()) {
			if (chat != current) {
				Button b = new Button(getContext());
				b.setText(chat.getDisplay());
				b.setTag(chat.getChatKey());
				b.setOnClickListener(this);
				addView(b);
			}
		}
		if (getChildCount() == 0) {
			TextView none = new TextView(getContext());
			none.setText(R.string.chat_switch_none);
			addView(none);
		}
	}

	public void slideOpen() {
		if (getVisibility() != VISIBLE) {
			// The ChatView is told before the panel refreshes and appears; on closing it is told
			// only after the panel is gone.
			chatView.chatSwitchOpening();
			update();
			setVisibility(VISIBLE);
		}
	}

	public void slideClosed() {
		if (getVisibility() == VISIBLE) {
			setVisibility(GONE);
			chatView.chatSwitchClosing();
		}
	}

	public void onClick(View v) {
		slideClosed();
		// The panel must sit in an Activity, since it is cast here and finished after the new chat
		// starts.
		Activity activity = (Activity) getContext();
		activity.startActivity(new Intent(activity, ChatActivity.class)
				.putExtra(ChatActivity.CHAT_KEY, (String) v.getTag()));
		activity.finish();
	}
}
