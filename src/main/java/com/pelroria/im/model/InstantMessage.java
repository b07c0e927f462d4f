package com.pelroria.im.model;

/**
 * One chat message, a row of the Message table. The id is the MessageID, -1 until saved.
 */
public class InstantMessage {

    public enum OutgoingMessageState {
        OutgoingMessageStateNone(0),
        OutgoingMessageStateSending(1),
        OutgoingMessageStateSent(2),
        OutgoingMessageStateSendFailed(3);

        private final int code;

        OutgoingMessageState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static OutgoingMessageState fromInt(int code) {
            for (OutgoingMessageState s : values()) {
                if (s.code == code) return s;
            }
            return OutgoingMessageStateNone;
        }
    }

    int id = -1;
    int chatId = -1;
    String messageNo;
    String username;
    boolean outgoing;
    long serverTime;
    long localTime;
    String text;
    OutgoingMessageState outgoingState = OutgoingMessageState.OutgoingMessageStateNone;

    private UserAccount userAccount;
    private String roomName;

    InstantMessage() {
    }

    /**
     * @param username the buddy (for a room message, the sender's nick in the room)
     */
    public InstantMessage(UserAccount account, String username, String text, boolean outgoing) {
        this.userAccount = account;
        this.username = username;
        this.text = text;
        this.outgoing = outgoing;
        this.localTime = System.currentTimeMillis();
        this.serverTime = localTime;
    }

    public int getId() { return id; }
    public int getChatID() { return chatId; }
    public void setMessageNo(String messageNo) { this.messageNo = messageNo; }
    public String getUsername() { return username; }
    public boolean isOutgoing() { return outgoing; }
    public void setServerTime(long serverTime) { this.serverTime = serverTime; }
    public long getLocalTime() { return localTime; }
    public String getText() { return text; }

    public UserAccount getUserAccount() { return userAccount; }
    void setUserAccount(UserAccount account) { userAccount = account; }

    /** The room of a group chat message; null for a one-to-one message. */
    public String getRoomName() { return roomName; }
    public void setRoomName(String roomName) { this.roomName = roomName; }

    /** The buddy the message is with (for a room message, the sender). */
    public BuddyAccount getBuddyAccount() {
        if (userAccount == null || username == null) return null;
        BuddyAccount b = roomName == null ? userAccount.getBuddy(username) : null;
        return b != null ? b : new BuddyAccount(userAccount, username);
    }

    public OutgoingMessageState getOutgoingMessageState() {
        return outgoingState;
    }

    /** @param notify EventProcessor's flag; the caller stores the message with its new state */
    public void setOutgoingMessageState(OutgoingMessageState state, boolean notify) {
        outgoingState = state;
    }

    @Override
    public String toString() {
        return "InstantMessage[" + id + "," + (outgoing ? "to " : "from ") + username + "," + outgoingState + "]";
    }
}
