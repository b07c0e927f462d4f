/*
 * Stores chats, messages and room events as rows and rebuilds model objects from them, with
 * ModelRows converting between models and ContentValues or cursor rows. Chats and messages go
 * through save, which inserts or updates and hands the row id back to the model, so a later save
 * updates the same row. Loaders query by ChatID, read rows in id or time order and close the
 * cursor in a finally block.
 */
package com.pelroria.im.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.ChatRoomEventItemDerived;
import com.pelroria.im.model.GroupChat;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.ModelRows;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;

import java.util.ArrayList;
import java.util.List;

/** Keeps chats, messages and room events in the tables DatabaseHelper makes. */
public class MessageDataSource {
    /** The app's database (DatabaseHelper's, opened once per running app). */
    private static SQLiteDatabase getDatabase() {
        return PelroriaIM.getInstance().getDatabaseHelper().getWritableDatabase();
    }

    /** Inserts a new row (id -1) or updates the row with this id; returns the row's id. */
    private static int save(String table, int id, ContentValues v) {
        // Any negative id inserts, not just -1; SQLiteDatabase.insert returns the new rowid as a
        // long, or -1 on failure, and that value is cast and stored on the model.
        if (id < 0) return (int) getDatabase().insert(table, null, v);
        // The id column is named after the table, so "Chat" gives the clause "ChatID=?".
        getDatabase().update(table, v, table + "ID=?", new String[] { String.valueOf(id) });
        return id;
    }

    public static void saveChat(Chat chat) {
        // Writing the returned id back is what turns a first save, an insert, into later updates.
        ModelRows.setChatId(chat, save("Chat", chat.getChatID(), ModelRows.chatValues(chat)));
    }

    /** The chats still open when the app last ran, for User. */
    public static List<Chat> loadActiveChats() {
        List<Chat> list = new ArrayList<Chat>();
        Cursor c = getDatabase().query("Chat", null, "Active=?", new String[] { "1" }, null, null, "ChatID");
        try {
            while (c.moveToNext()) {
                String room = c.getString(c.getColumnIndexOrThrow("RoomKey"));
                // A group chat is made from its room key and any other chat from its buddy key;
                // rows for which User makes no chat are skipped.
                Chat chat = User.getInstance().makeChat(room != null ? room : c.getString(c.getColumnIndexOrThrow("BuddyAccountKey")));
                if (chat != null) {
                    ModelRows.readChat(chat, c);
                    list.add(chat);
                }
            }
        } finally {
            c.close();
        }
        return list;
    }

    public static void saveMessage(InstantMessage msg) {
        ModelRows.setMessageId(msg, save("Message", msg.getId(), ModelRows.messageValues(msg)));
    }

    public static List<InstantMessage> loadMessages(Chat chat) {
        List<InstantMessage> list = new ArrayList<InstantMessage>();
        // Each message is read with the chat's account and, for a group chat only, its room name.
        Cursor c = getDatabase().query("Message", null, "ChatID=?", new String[] { String.valueOf(chat.getChatID()) },
                null, null, "MessageID");
        try {
            while (c.moveToNext()) list.add(ModelRows.readMessage(c, chat.getUserAccount(), roomOf(chat)));
        } finally {
            c.close();
        }
        return list;
    }

    /** The message with this id, with its account and room from its chat; null if there is none. */
    public static InstantMessage getMessage(int id) {
        // The LEFT JOIN still returns a message whose chat row is gone; both keys are then null
        // and the message is read with no account or room.
        Cursor c = getDatabase().rawQuery("SELECT Message.*, Chat.BuddyAccountKey AS ChatBuddyKey, Chat.RoomKey AS ChatRoomKey"
                + " FROM Message LEFT JOIN Chat ON Message.ChatID = Chat.ChatID WHERE MessageID=?",
                new String[] { String.valueOf(id) });
        try {
            if (!c.moveToFirst()) return null;
            String room = c.getString(c.getColumnIndexOrThrow("ChatRoomKey"));
            // The room key, less its first five characters, wins over the buddy key; e.g. a key
            // "a/r" gives account key "a" and, only when it came from a room, room name "r".
            String key = room != null ? room.substring(5) : c.getString(c.getColumnIndexOrThrow("ChatBuddyKey"));
            UserAccount account = null;
            String roomName = null;
            // A result above zero needs a non-empty account part before the slash.
            if (key != null && key.indexOf('/') > 0) {
                account = User.getInstance().getUserAccountFromKey(key.substring(0, key.indexOf('/')));
                if (room != null) roomName = key.substring(key.indexOf('/') + 1);
            }
            return ModelRows.readMessage(c, account, roomName);
        } finally {
            c.close();
        }
    }

    public static void saveRoomEvent(ChatRoomEventItemDerived item) {
        // Always inserts, and no id is returned or stored, so these rows are never updated here.
        getDatabase().insert("ChatRoomEvent", null, ModelRows.roomEventValues(item));
    }

    /** The room's stored events, oldest first. */
    public static List<ChatRoomEventItemDerived> loadRoomEvents(GroupChat room) {
        List<ChatRoomEventItemDerived> list = new ArrayList<ChatRoomEventItemDerived>();
        // ChatRoomEventID breaks ties between events with the same LocalTime.
        Cursor c = getDatabase().query("ChatRoomEvent", null, "ChatID=?", new String[] { String.valueOf(room.getChatID()) },
                null, null, "LocalTime, ChatRoomEventID");
        try {
            while (c.moveToNext()) list.add(ModelRows.readRoomEvent(c));
        } finally {
            c.close();
        }
        return list;
    }

    private static String roomOf(Chat chat) {
        return chat instanceof GroupChat ? ((GroupChat) chat).getRoomName() : null;
    }
}
