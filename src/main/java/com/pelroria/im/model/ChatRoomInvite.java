package com.pelroria.im.model;

/** An invitation to a group chat room. */
public class ChatRoomInvite {
    private final UserAccount userAccount;
    private final String roomName;
    private final String from;
    private final String message;

    public ChatRoomInvite(UserAccount account, String roomName, String from, String message) {
        this.userAccount = account;
        this.roomName = roomName;
        this.from = from;
        this.message = message;
    }

    public UserAccount getUserAccount() { return userAccount; }
    public String getRoomName() { return roomName; }
    public String getFrom() { return from; }
    public String getMessage() { return message; }
}
