/*
 * Turns a ChatRoomEvent into a history row that can be stored: the user names are joined into one
 * comma-separated string, and the local time is recorded next to the server time. getText picks a
 * string resource by event type and fills in those names.
 */
package com.pelroria.im.model;

import android.text.TextUtils;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;

/** A room event as a line of the chat history: a row of the ChatRoomEvent table. */
public class ChatRoomEventItemDerived {
    int chatId;
    String eventType;
    String userNames;
    long serverTime;
    long localTime;

    /**
     * Leaves every field at its default, for code in this package to set directly.
     */
    ChatRoomEventItemDerived() {
    }

    public ChatRoomEventItemDerived(int chatId, ChatRoomEvent event) {
        this.chatId = chatId;
        this.eventType = event.getEventType();
        // Example: names [alice, bob] become "alice, bob".
        this.userNames = TextUtils.join(", ", event.getUserNames());
        this.serverTime = event.getServerTime();
        this.localTime = System.currentTimeMillis();
    }

    public long getLocalTime() {
        return localTime;
    }

    /** The line shown, e.g. "alice joined the room". */
    public String getText() {
        int res;
        if (ChatRoomEvent.TYPE_JOINED.equals(eventType)) res = R.string.room_event_joined;
        else if (ChatRoomEvent.TYPE_LEFT.equals(eventType)) res = R.string.room_event_left;
        else if (ChatRoomEvent.TYPE_SELF_LEFT.equals(eventType)) res = R.string.room_event_self_left;
        else if (ChatRoomEvent.TYPE_INVITED.equals(eventType)) res = R.string.room_event_invited;
        else res = R.string.room_event_self_joined;
        return PelroriaIM.getInstance().getString(res, userNames == null ? "" : userNames);
    }
}
