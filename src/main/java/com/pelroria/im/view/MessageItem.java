/*
 * Holds one chat history row of one of three kinds, fixed by the constructor used: a message, a
 * room event, or a mode with its buddy account. getText checks them in that order and falls
 * through to the status line, so a status row needs a non-null account.
 */
package com.pelroria.im.view;

import android.content.res.Resources;

import com.pelroria.im.R;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.ChatRoomEventItemDerived;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.Mode;

/**
 * One row of the chat history: a message, a room event or a buddy's status line.
 */
public class MessageItem {
	final InstantMessage message;
	final ChatRoomEventItemDerived event;
	final Mode mode;
	final BuddyAccount account;

	public MessageItem(InstantMessage msg) {
		this(msg, null, null, null);
	}

	public MessageItem(ChatRoomEventItemDerived event) {
		this(null, event, null, null);
	}

	public MessageItem(Mode mode, long timestampMillis, BuddyAccount account) {
		this(null, null, mode, account);
	}

	private MessageItem(InstantMessage msg, ChatRoomEventItemDerived event, Mode mode, BuddyAccount account) {
		this.message = msg;
		this.event = event;
		this.mode = mode;
		this.account = account;
	}

	public InstantMessage getMessage() {
		return message;
	}

	public boolean isMessage() {
		return message != null;
	}

	/**
	 * Room events and status lines never count as outgoing.
	 */
	public boolean isOutgoing() {
		return message != null && message.isOutgoing();
	}

	public String getText(Resources res) {
		if (message != null) {
			// a room message names its sender
			return message.getRoomName() == null || message.isOutgoing() ? message.getText()
					: message.getUsername() + ": " + message.getText();
		}
		if (event != null) {
			return event.getText();
		}
		// A status row formats chat_status_line with the buddy's display name and the mode's
		// display text.
		return res.getString(R.string.chat_status_line, account.getDisplay(),
				Mode.convertToDisplayStringMode(mode, res));
	}
}
