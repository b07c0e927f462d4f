/*
 * Keeps one conversation's counters and message list in memory and writes them through
 * MessageDataSource. The chat row is saved lazily, so addMessage saves the chat first and then
 * gives each message this chat's id. Outgoing text goes through newOutgoingMessage, which stores
 * and posts the message in the sending state before the server call. On NetworkException,
 * sendFailed marks the message and saves it again, and the exception is rethrown.
 */
package com.pelroria.im.model;

import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.network.NetworkException;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.storage.MessageDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat with one buddy, a row of the Chat table; GroupChat is the room kind. User keeps one
 * instance per chat key, which is the sender of the chat's notifications.
 */
public class Chat implements ChatStream {
    /**
     * -1 marks a chat that has no saved row yet; getMessages then starts from an empty list
     * instead of loading history.
     */
    int chatId = -1;
    boolean active = true;
    /**
     * The unread count is messageCount minus this value; markChatRead sets it equal to
     * messageCount.
     */
    int readMessagesCount;
    int messageCount;
    long lastMessageTime;
    long createTime = System.currentTimeMillis();
    final UserAccount userAccount;
    private final BuddyAccount buddy;
    private List<InstantMessage> messages;

    public Chat(UserAccount account, BuddyAccount buddy) {
        this.userAccount = account;
        this.buddy = buddy;
    }

    /** The buddy's key for a one-to-one chat. */
    public String getChatKey() {
        return buddy.getKey();
    }

    public int getChatID() {
        return chatId;
    }

    public UserAccount getUserAccount() {
        return userAccount;
    }

    @Override
    public BuddyAccount getPeerAccount() {
        return buddy;
    }

    @Override
    public Mode getModeForDisplay() {
        return buddy.getMode();
    }

    @Override
    public boolean isGroupChat() {
        return false;
    }

    @Override
    public boolean isP2PChat() {
        return !isGroupChat();
    }

    @Override
    public String getDisplay() {
        return buddy.getDisplay();
    }

    /** Closes the chat: it leaves the chat list, its history stays in the database. */
    public void close() {
        active = false;
        MessageDataSource.saveChat(this);
        User.getInstance().removeChat(this);
    }

    @Override
    public synchronized List<InstantMessage> getMessages() {
        if (messages == null) {
            messages = chatId < 0 ? new ArrayList<InstantMessage>() : MessageDataSource.loadMessages(this);
        }
        return new ArrayList<InstantMessage>(messages);
    }

    @Override
    public boolean isEmpty() {
        return messageCount == 0;
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }

    /**
     * Example: with 5 messages, of which 3 were read, this returns 2.
     */
    public int getUnreadCount() {
        return messageCount - readMessagesCount;
    }

    public void markChatRead() {
        // Skips the database write when nothing changed.
        if (readMessagesCount != messageCount) {
            readMessagesCount = messageCount;
            MessageDataSource.saveChat(this);
        }
    }

    /** Stores the message in this chat and posts it to the chat's screens. */
    public void addMessage(InstantMessage msg) {
        // Makes sure messages is loaded before the block below appends to it; getMessages locks
        // the same monitor as that block.
        getMessages();
        synchronized (this) {
            active = true;
            // The chat row must exist before the message is saved, so the message gets this chat's
            // id.
            if (chatId < 0) MessageDataSource.saveChat(this);
            msg.chatId = chatId;
            if (msg.getUserAccount() == null) msg.setUserAccount(userAccount);
            MessageDataSource.saveMessage(msg);
            messages.add(msg);
            messageCount++;
            lastMessageTime = msg.getLocalTime();
            // Saved again to persist the new message count and last message time.
            MessageDataSource.saveChat(this);
        }
        // Posted after the lock is released, so observers run without holding this chat's monitor.
        NotificationCenter.sharedCenter().postNotification(
                Notifiable.Type.NOTIFICATION_CHAT_MESSAGE_POSTED, this, msg);
    }

    @Override
    public boolean generateMessage(String text) throws Exception {
        InstantMessage msg = newOutgoingMessage(text);
        try {
            Server.getInstance().sendMessage(userAccount, buddy.getUsername(), text, msg);
        } catch (NetworkException e) {
            sendFailed(msg);
            throw e;
        }
        return true;
    }

    /** The outgoing message, stored and posted before it is sent (its state follows by event). */
    InstantMessage newOutgoingMessage(String text) {
        // The user name is the user's own name in a group chat and the buddy's name in a
        // one-to-one chat.
        InstantMessage msg = new InstantMessage(userAccount, isGroupChat() ? userAccount.getUsername() : buddy.getUsername(), text, true);
        msg.setOutgoingMessageState(InstantMessage.OutgoingMessageState.OutgoingMessageStateSending, false);
        if (this instanceof GroupChat) msg.setRoomName(((GroupChat) this).getRoomName());
        addMessage(msg);
        return msg;
    }

    /**
     * Saving again keeps the failed state in the stored message, not only in memory.
     */
    void sendFailed(InstantMessage msg) {
        msg.setOutgoingMessageState(InstantMessage.OutgoingMessageState.OutgoingMessageStateSendFailed, false);
        MessageDataSource.saveMessage(msg);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + chatId + "," + getChatKey() + "]";
    }
}
