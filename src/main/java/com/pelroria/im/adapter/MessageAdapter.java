/*
 * Builds the row list once, at construction, by merging the stream's messages with a room's stored
 * events in time order, then appends items posted while the chat is shown. Each row is a
 * FrameLayout holding one TextView, whose rounded background, colours and gravity depend on
 * whether the item is a message and which side sent it.
 */
package com.pelroria.im.adapter;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelroria.im.R;
import com.pelroria.im.model.ChatRoomEventItemDerived;
import com.pelroria.im.model.ChatStream;
import com.pelroria.im.model.GroupChat;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.storage.MessageDataSource;
import com.pelroria.im.view.ChatView;
import com.pelroria.im.view.MessageItem;

/**
 * The chat history: the stream's kept messages (a room's with its kept events), then each message,
 * room event and status line posted while the chat is shown. Messages are bubbles on their side;
 * the rest are centred lines.
 */
public class MessageAdapter extends BaseAdapter {
	private final List<MessageItem> items = new ArrayList<MessageItem>();
	private final Context context;

	public MessageAdapter(ChatStream stream, ChatView view) {
		context = view.getContext();
		// Streams that are not rooms get an empty event list, so the merge below adds only
		// messages.
		List<ChatRoomEventItemDerived> events = stream instanceof GroupChat
				? MessageDataSource.loadRoomEvents((GroupChat) stream) : new ArrayList<ChatRoomEventItemDerived>();
		int e = 0;
		for (InstantMessage msg : stream.getMessages()) {
			// Two-pointer merge that expects both lists in ascending local time; an event with the
			// same time as a message goes before it. Example: events at 5 and 12 with messages at
			// 10 and 12 give e5, m10, e12, m12.
			while (e < events.size() && events.get(e).getLocalTime() <= msg.getLocalTime()) {
				items.add(new MessageItem(events.get(e++)));
			}
			items.add(new MessageItem(msg));
		}
		// Events later than the last message are appended at the end.
		while (e < events.size()) {
			items.add(new MessageItem(events.get(e++)));
		}
	}

	/**
	 * Always adds at the end, with no reordering by time.
	 */
	public void messagePosted(MessageItem item) {
		items.add(item);
		notifyDataSetChanged();
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows reuse only the FrameLayout and its single TextView. Every property below
		// is set again, so no style carries over from an earlier item.
		FrameLayout row = (FrameLayout) convertView;
		if (row == null) {
			row = new FrameLayout(context);
			row.addView(new TextView(context));
		}
		TextView text = (TextView) row.getChildAt(0);
		MessageItem item = items.get(position);
		text.setText(item.getText(context.getResources()));
		int pad = context.getResources().getDimensionPixelSize(R.dimen.chat_row_padding);
		// Vertical padding and margins are half the horizontal ones: a 16px dimension gives 16
		// left and right, 8 top and bottom.
		text.setPadding(pad, pad / 2, pad, pad / 2);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(pad, pad / 2, pad, pad / 2);
		// Status lines get a light pill of their own, so they stay readable on a dark wallpaper.
		GradientDrawable bubble = new GradientDrawable();
		bubble.setCornerRadius(pad);
		// Outgoing messages sit on the right and incoming ones on the left; every other item is
		// centred.
		if (item.isMessage()) {
			bubble.setColor(Preferences.getChatBubbleColor(item.isOutgoing()));
			text.setTextColor(context.getResources().getColor(R.color.chat_message_text));
			params.gravity = item.isOutgoing() ? Gravity.RIGHT : Gravity.LEFT;
		} else {
			bubble.setColor(context.getResources().getColor(R.color.chat_status_background));
			text.setTextColor(context.getResources().getColor(R.color.chat_status_text));
			params.gravity = Gravity.CENTER_HORIZONTAL;
		}
		text.setBackgroundDrawable(bubble);
		text.setLayoutParams(params);
		return row;
	}
}
