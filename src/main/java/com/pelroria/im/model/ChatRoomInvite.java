/*
 * Holds one room invitation, unchangeable once built: the account that got it, the room, and who
 * sent it.
 */
package com.pelroria.im.model;

public class ChatRoomInvite {
    private final UserAccount userAccount;
    private final String roomName;
    private final String from;

    public ChatRoomInvite(UserAccount account, String roomName, String from) {
        this.userAccount = account;
        this.roomName = roomName;
        this.from = from;
    }

    public UserAccount getUserAccount() { return userAccount; }
    public String getRoomName() { return roomName; }
    public String getFrom() { return from; }
}
