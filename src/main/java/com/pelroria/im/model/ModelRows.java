/*
 * Moves chats, messages and room events between model objects and database rows, reading and
 * writing their package-private fields directly so that the storage code needs no setters for
 * them. Each values method builds a ContentValues for an insert or update, and each read method
 * rebuilds an object from the cursor's current row. setChatId and setMessageId write a row id into
 * an object from outside the package. Plain messages and file transfers share one message row
 * shape, and the IsFile column decides which class readMessage builds.
 */
package com.pelroria.im.model;

import android.content.ContentValues;
import android.database.Cursor;

/** Maps chats, messages and room events to and from their database rows (for storage). */
public class ModelRows {

    /**
     * getColumnIndexOrThrow makes a missing column throw IllegalArgumentException instead of
     * reading from index -1.
     */
    private static int getInt(Cursor c, String col) { return c.getInt(c.getColumnIndexOrThrow(col)); }
    private static long getLong(Cursor c, String col) { return c.getLong(c.getColumnIndexOrThrow(col)); }
    private static String getString(Cursor c, String col) { return c.getString(c.getColumnIndexOrThrow(col)); }

    public static ContentValues chatValues(Chat chat) {
        ContentValues v = new ContentValues();
        v.put("Active", chat.active ? 1 : 0);
        // A GroupChat stores its key in RoomKey and any other chat stores it in BuddyAccountKey,
        // and the unused column is left out of the values.
        if (chat instanceof GroupChat) v.put("RoomKey", chat.getChatKey());
        else v.put("BuddyAccountKey", chat.getChatKey());
        v.put("ReadMessagesCount", chat.readMessagesCount);
        v.put("MessageCount", chat.messageCount);
        v.put("LastMessageTime", chat.lastMessageTime);
        v.put("CreateTime", chat.createTime);
        return v;
    }

    public static void setChatId(Chat chat, int id) {
        chat.chatId = id;
    }

    /**
     * Neither key column is read here, so the caller must already have built the right kind of
     * chat for the row before its counters and times are filled in.
     */
    public static void readChat(Chat chat, Cursor c) {
        chat.chatId = getInt(c, "ChatID");
        chat.active = getInt(c, "Active") != 0;
        chat.readMessagesCount = getInt(c, "ReadMessagesCount");
        chat.messageCount = getInt(c, "MessageCount");
        chat.lastMessageTime = getLong(c, "LastMessageTime");
        chat.createTime = getLong(c, "CreateTime");
    }

    public static ContentValues messageValues(InstantMessage m) {
        ContentValues v = new ContentValues();
        v.put("ChatID", m.chatId);
        v.put("MessageNo", m.messageNo);
        v.put("Username", m.username);
        v.put("Outgoing", m.outgoing ? 1 : 0);
        v.put("ServerTime", m.serverTime);
        v.put("LocalTime", m.localTime);
        v.put("Message", m.text);
        // The state is stored as its int code, and readMessage maps it back with fromInt, which
        // turns an unknown code into OutgoingMessageStateNone.
        v.put("OutgoingState", m.outgoingState.getCode());
        // The file columns are written only when the message is a FileTransfer, so a plain message
        // leaves them out of the values.
        boolean file = m instanceof FileTransfer;
        v.put("IsFile", file ? 1 : 0);
        if (file) {
            FileTransfer f = (FileTransfer) m;
            v.put("FileTransferToken", f.token);
            v.put("FileName", f.fileName);
            v.put("FileLength", f.length);
            v.put("FileCompletedLength", f.completedLength);
            v.put("FileTransferState", f.transferState);
            v.put("FilePath", f.filePath);
            v.put("FileMimeType", f.mimeType);
            // IsLink is 1 exactly when linkUrl is non-null, while readMessage rebuilds only
            // linkUrl, from LinkURL.
            v.put("IsLink", f.linkUrl != null ? 1 : 0);
            v.put("LinkURL", f.linkUrl);
        }
        return v;
    }

    public static void setMessageId(InstantMessage m, int id) {
        m.id = id;
    }

    public static InstantMessage readMessage(Cursor c, UserAccount account, String roomName) {
        InstantMessage m;
        // A non-zero IsFile makes the row come back as a FileTransfer, and only then are the file
        // columns read.
        if (getInt(c, "IsFile") != 0) {
            FileTransfer f = new FileTransfer();
            f.token = getString(c, "FileTransferToken");
            f.fileName = getString(c, "FileName");
            f.length = getInt(c, "FileLength");
            f.completedLength = getInt(c, "FileCompletedLength");
            f.transferState = getInt(c, "FileTransferState");
            f.filePath = getString(c, "FilePath");
            f.mimeType = getString(c, "FileMimeType");
            f.linkUrl = getString(c, "LinkURL");
            m = f;
        } else {
            m = new InstantMessage();
        }
        m.id = getInt(c, "MessageID");
        m.chatId = getInt(c, "ChatID");
        m.messageNo = getString(c, "MessageNo");
        m.username = getString(c, "Username");
        m.outgoing = getInt(c, "Outgoing") != 0;
        m.serverTime = getLong(c, "ServerTime");
        m.localTime = getLong(c, "LocalTime");
        m.text = getString(c, "Message");
        m.outgoingState = InstantMessage.OutgoingMessageState.fromInt(getInt(c, "OutgoingState"));
        // The account and room are not columns, so the caller supplies them; a null roomName makes
        // getBuddyAccount look up the account's own buddy.
        m.setUserAccount(account);
        m.setRoomName(roomName);
        return m;
    }

    public static ContentValues roomEventValues(ChatRoomEventItemDerived e) {
        ContentValues v = new ContentValues();
        v.put("ChatID", e.chatId);
        v.put("EventType", e.eventType);
        v.put("UserNames", e.userNames);
        v.put("ServerTime", e.serverTime);
        v.put("LocalTime", e.localTime);
        return v;
    }

    public static ChatRoomEventItemDerived readRoomEvent(Cursor c) {
        ChatRoomEventItemDerived e = new ChatRoomEventItemDerived();
        e.chatId = getInt(c, "ChatID");
        // The event type and user names are kept as the strings that were stored, with no parsing.
        e.eventType = getString(c, "EventType");
        e.userNames = getString(c, "UserNames");
        e.serverTime = getLong(c, "ServerTime");
        e.localTime = getLong(c, "LocalTime");
        return e;
    }
}
