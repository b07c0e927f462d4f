package com.pelroria.im.model;

/** A group chat room shown as an account: its name and whether the user is in it. */
public class GroupChatAccount extends Account {
    private final GroupChat chat;

    public GroupChatAccount(GroupChat chat) {
        this.chat = chat;
        this.username = chat.getRoomName();
    }

    @Override
    public String getKey() {
        return chat.getChatKey();
    }

    @Override
    public String getService() {
        return chat.getUserAccount().getService();
    }

    @Override
    public Mode getMode() {
        return chat.isInRoom() ? Mode.MODE_AVAILABLE : Mode.MODE_OFFLINE;
    }
}
