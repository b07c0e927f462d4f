package com.pelroria.im.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Something that happened in a room, as the gateway reports it (the t attribute of re): someone
 * joined or left, the user joined (with everyone in the room) or left; or the user was invited.
 */
public class ChatRoomEvent {
    public static final String TYPE_JOINED = "joined";
    public static final String TYPE_LEFT = "left";
    public static final String TYPE_SELF_JOINED = "selfjoined";
    public static final String TYPE_SELF_LEFT = "selfleft";
    public static final String TYPE_INVITED = "invited";

    private final UserAccount userAccount;
    private final String roomName;
    private final String eventType;
    private final List<String> userNames = new ArrayList<String>();
    private long serverTime = System.currentTimeMillis();

    public ChatRoomEvent(UserAccount account, String roomName, String eventType) {
        this.userAccount = account;
        this.roomName = roomName;
        this.eventType = eventType;
    }

    public UserAccount getUserAccount() { return userAccount; }
    public String getRoomName() { return roomName; }
    public String getEventType() { return eventType; }
    public List<String> getUserNames() { return userNames; }
    public void addUserName(String name) { userNames.add(name); }
    public long getServerTime() { return serverTime; }
    public void setServerTime(long serverTime) { this.serverTime = serverTime; }

    @Override
    public String toString() {
        return "ChatRoomEvent[" + roomName + "," + eventType + "," + userNames + "]";
    }
}
