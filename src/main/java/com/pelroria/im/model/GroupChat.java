/*
 * Extends a chat to a room. The chat key is built from the room name, there is no single peer, and
 * membership is kept in two lists, those in the room and those who left. Room events update these
 * lists under the chat's lock, are saved as history rows and are posted as two notifications.
 * Leaving, rejoining, inviting and sending go to the server; whether the user is in the room
 * changes only when a selfjoined or selfleft event arrives.
 */
package com.pelroria.im.model;

import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.network.NetworkException;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.storage.MessageDataSource;

import java.util.ArrayList;
import java.util.List;

/** A group chat room joined from one user account. */
public class GroupChat extends Chat {
    private final String roomName;
    private boolean inRoom;
    private final List<BuddyAccount> participants = new ArrayList<BuddyAccount>();
    private final List<BuddyAccount> participantsGone = new ArrayList<BuddyAccount>();
    private final GroupChatAccount groupChatAccount;

    public GroupChat(UserAccount account, String roomName) {
        // There is no buddy; each Chat method that would read it is overridden here, and
        // newOutgoingMessage skips it because isGroupChat is true.
        super(account, null);
        this.roomName = roomName;
        this.groupChatAccount = new GroupChatAccount(this);
    }

    public static String makeKey(UserAccount account, String roomName) {
        // Example: account key k and room lobby give room:k/lobby; the prefix keeps it apart from
        // the buddy key k/lobby.
        return "room:" + account.getKey() + "/" + roomName;
    }

    @Override
    public String getChatKey() {
        return makeKey(userAccount, roomName);
    }

    public String getRoomName() {
        return roomName;
    }

    public GroupChatAccount getGroupChatAccount() {
        return groupChatAccount;
    }

    @Override
    public BuddyAccount getPeerAccount() {
        return null;
    }

    @Override
    public Mode getModeForDisplay() {
        return groupChatAccount.getMode();
    }

    @Override
    public boolean isGroupChat() {
        return true;
    }

    @Override
    public String getDisplay() {
        return roomName;
    }

    public synchronized List<BuddyAccount> getChatParticipants() {
        return new ArrayList<BuddyAccount>(participants);
    }

    public synchronized List<BuddyAccount> getParticipantsNoLongerInChat() {
        return new ArrayList<BuddyAccount>(participantsGone);
    }

    public boolean isInRoom() {
        // While the account is offline this is false even if inRoom is still set.
        return inRoom && userAccount.isOnline();
    }

    /** Rejoining is offered once the user has left (or was dropped) while the account is online. */
    public boolean isRejoinAvailable() {
        return !isInRoom() && userAccount.isOnline();
    }

    /**
     * Applies a room event to the room (who is in it, whether the user is in it),
     * stores it as a history line and posts it to the room's screens.
     */
    public void addRoomEvent(ChatRoomEvent ev) {
        String type = ev.getEventType();
        synchronized (this) {
            boolean self = ChatRoomEvent.TYPE_SELF_JOINED.equals(type);
            if (self || ChatRoomEvent.TYPE_SELF_LEFT.equals(type)) {
                // On selfjoined or selfleft, everyone listed moves to the gone list first. For
                // selfjoined, the event's names are then moved back, so the room holds exactly
                // those names.
                inRoom = self;
                for (BuddyAccount b : new ArrayList<BuddyAccount>(participants)) move(b.getUsername(), participants, participantsGone);
            }
            for (String name : ev.getUserNames()) {
                // The user's own name is skipped case-insensitively, so events never add the user
                // as a participant.
                if (name.equalsIgnoreCase(userAccount.getUsername())) continue;
                // invited and any other types leave both lists unchanged.
                if (self || ChatRoomEvent.TYPE_JOINED.equals(type)) move(name, participantsGone, participants);
                else if (ChatRoomEvent.TYPE_LEFT.equals(type)) move(name, participants, participantsGone);
            }
            // Makes sure the chat has an id before the history row below copies it.
            if (chatId < 0) MessageDataSource.saveChat(this);
        }
        ChatRoomEventItemDerived item = new ChatRoomEventItemDerived(chatId, ev);
        MessageDataSource.saveRoomEvent(item);
        // Two notifications are sent: one carrying the new history line, then a state change with
        // no item.
        NotificationCenter.sharedCenter().postNotification(Notifiable.Type.NOTIFICATION_CHAT_ROOM_EVENT, this, item);
        NotificationCenter.sharedCenter().postNotification(Notifiable.Type.NOTIFICATION_CHAT_ROOM_STATE_CHANGE, this, null);
    }

    /** Moves the participant of this name from one list to the other (a new one if in neither). */
    private void move(String name, List<BuddyAccount> from, List<BuddyAccount> to) {
        BuddyAccount found = null;
        // Iterates over a copy so entries can be removed inside the loop; every case-insensitive
        // match is removed, and the last one found is kept.
        for (BuddyAccount b : new ArrayList<BuddyAccount>(from)) {
            if (b.getUsername().equalsIgnoreCase(name)) {
                found = b;
                from.remove(b);
            }
        }
        // When the name is already in the destination nothing is added, though matches have still
        // been removed from the source.
        for (BuddyAccount b : to) {
            if (b.getUsername().equalsIgnoreCase(name)) return;
        }
        // When the name was in neither list, the account's buddy is used if getBuddy finds one,
        // else a new BuddyAccount.
        if (found == null) found = userAccount.getBuddy(name);
        to.add(found != null ? found : new BuddyAccount(userAccount, name));
    }

    public void leaveChat() throws Exception {
        Server.getInstance().leaveChatRoom(userAccount, roomName);
    }

    /** @param password the room's password, or null */
    public void rejoinChat(String password) throws Exception {
        Server.getInstance().rejoinChatRoom(userAccount, roomName, password);
    }

    public void invite(String buddyUsername) throws Exception {
        Server.getInstance().inviteToChatRoom(userAccount, roomName, buddyUsername);
    }

    @Override
    public boolean generateMessage(String text) throws Exception {
        InstantMessage msg = newOutgoingMessage(text);
        try {
            Server.getInstance().sendChatRoomMessage(userAccount, roomName, text, msg);
        } catch (NetworkException e) {
            sendFailed(msg);
            throw e;
        }
        return true;
    }
}
