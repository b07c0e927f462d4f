package com.pelroria.im.network.server;

import com.pelroria.im.Constants;
import com.pelroria.im.Notifiable.Type;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.events.AccountPropertyEvent;
import com.pelroria.im.events.AccountStatusChangeEvent;
import com.pelroria.im.events.AccountsDisconnectedOnErrorEvent;
import com.pelroria.im.events.BuddyIconEvent;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.ChatRoomEvent;
import com.pelroria.im.model.ChatRoomInvite;
import com.pelroria.im.model.ExternalImage;
import com.pelroria.im.model.FileTransfer;
import com.pelroria.im.model.FileTransferRequest;
import com.pelroria.im.model.GroupChat;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.util.AlertUtils;
import com.pelroria.im.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps User's model up to date with the gateway's events and posts the notifications the screens
 * wait for. PelroriaIM.onCreate registers it; it is called on the background thread.
 */
public class EventListener implements EventProcessor.Listener {

    private void post(Type type, Object sender, Object data) {
        NotificationCenter.sharedCenter().postNotification(type, sender, data);
    }

    /** The model's own account for one the parser resolved (null if it is gone). */
    private static UserAccount model(UserAccount account) {
        return account == null ? null : User.getInstance().getUserAccountFromKey(account.getKey());
    }

    private static User user() {
        return User.getInstance();
    }

    /** Sets the account's mode; buddies and rooms that go offline with it are posted. */
    private void setMode(UserAccount account, Mode mode) {
        List<BuddyAccount> online = new ArrayList<BuddyAccount>();
        for (BuddyAccount b : account.getBuddies()) {
            if (b.isOnline()) online.add(b);
        }
        account.setMode(mode);
        if (account.isOnline()) return;
        for (BuddyAccount b : online) post(Type.NOTIFICATION_BUDDY_STATE_CHANGE, b, null);
        for (Chat c : user().getAllChats()) {
            if (c instanceof GroupChat && c.getUserAccount() == account) post(Type.NOTIFICATION_CHAT_ROOM_STATE_CHANGE, c, null);
        }
    }

    /** A failed sign-in or a dropped connection: offline, with the error as the data. */
    public void accountsDisconnected(AccountsDisconnectedOnErrorEvent ev) {
        for (UserAccount a : ev.getAccounts()) {
            UserAccount account = model(a);
            if (account != null) setMode(account, Mode.MODE_OFFLINE);
            // A refused Facebook sign-in needs a new token: the account screen asks for it.
            if (account != null && account.isFBIM()) com.pelroria.im.util.FacebookUtils.forceFBPermissinoReload = true;
        }
        AlertUtils.playErrorAlert();
        post(Type.ACCOUNTS_DATA_CHANGED, this, ev.getErrorData());
    }

    public void accountConnected(UserAccount uiAccount) {
        UserAccount account = model(uiAccount);
        if (account == null) return;
        if (!account.isOnline()) account.setMode(Mode.MODE_AVAILABLE);
        post(Type.ACCOUNTS_DATA_CHANGED, this, account);
    }

    /** Posted only if the account was online: a failed sign-in is posted as its error alone. */
    public void accountDisconnected(UserAccount uiAccount) {
        UserAccount account = model(uiAccount);
        if (account == null || !account.isOnline()) return;
        setMode(account, Mode.MODE_OFFLINE);
        post(Type.ACCOUNTS_DATA_CHANGED, this, account);
    }

    public void accountStatusChangesReceived(AccountStatusChangeEvent[] updates) {
        for (AccountStatusChangeEvent ev : updates) {
            UserAccount account = model(ev.getAccount());
            if (account == null) continue;
            setMode(account, ev.getMode());
            account.setStatusMessage(ev.getStatusMessage());
            post(Type.ACCOUNTS_DATA_CHANGED, this, account);
        }
    }

    /** Nothing can answer the request; the user is alerted and it is logged. */
    public void contactAddEventReceived(BuddyAccount contact, String profileMessage) {
        Log.i("EventListener", contact.getUsername() + " asks to be added: " + profileMessage);
        AlertUtils.playReceivedAlert();
    }

    public void contactRemoveEventReceived(BuddyAccount contact) {
        contactRemovedEventReceived(contact);
    }

    /** The buddy leaves the roster and is posted offline, so open chats show it. */
    public void contactRemovedEventReceived(BuddyAccount contact) {
        UserAccount account = model(contact.getUserAccount());
        BuddyAccount buddy = account == null ? null : account.removeBuddy(contact.getUsername());
        if (buddy == null) return;
        buddy.setMode(Mode.MODE_OFFLINE);
        post(Type.NOTIFICATION_BUDDY_STATE_CHANGE, buddy, null);
    }

    /** Merges each buddy into the model's instance, which is the notification's sender. */
    public void contactChangesReceived(BuddyAccount[] updates) {
        for (BuddyAccount update : updates) {
            UserAccount account = model(update.getUserAccount());
            if (account == null || update.getUsername() == null) continue;
            BuddyAccount buddy = account.getOrCreateBuddy(update.getUsername());
            buddy.update(update);
            post(Type.NOTIFICATION_BUDDY_STATE_CHANGE, buddy, null);
        }
    }

    public void buddyIconEventsReceived(BuddyIconEvent[] updates) {
        for (BuddyIconEvent ev : updates) {
            UserAccount account = model(ev.getAccount());
            if (account == null || ev.getBuddyUsername() == null) continue;
            BuddyAccount buddy = account.getOrCreateBuddy(ev.getBuddyUsername());
            buddy.setProperty(Constants.PROPERTY_BUDDY_ICON_HASH, ev.getIconHash());
            buddy.setProperty(Constants.PROPERTY_BUDDY_ICON_DATA, ev.getIconData());
            ExternalImage.remove(buddy.getIconCacheKey());
            post(Type.NOTIFICATION_BUDDY_ICON_CHANGE, buddy, null);
        }
    }

    /** Stored in its chat (opened if need be), which posts it; an incoming one is alerted. */
    public void instantMessageReceived(InstantMessage im) {
        UserAccount account = model(im.getUserAccount());
        if (account == null || im.getUsername() == null) return;
        Chat chat = im.getRoomName() != null
                ? user().chatFromRoomAndUserAccountCreateIfNotExists(im.getRoomName(), account)
                : user().chatFromBuddyAccount(account.getOrCreateBuddy(im.getUsername()), true);
        chat.addMessage(im);
        if (!im.isOutgoing()) AlertUtils.playReceivedAlert();
    }

    /** The room opens (not joined) with the invitation as its first line; Rejoin enters it. */
    public void chatRoomInviteReceived(ChatRoomInvite invite) {
        UserAccount account = model(invite.getUserAccount());
        if (account == null || invite.getRoomName() == null) return;
        ChatRoomEvent ev = new ChatRoomEvent(account, invite.getRoomName(), ChatRoomEvent.TYPE_INVITED);
        ev.addUserName(String.valueOf(invite.getFrom()));
        user().chatFromRoomAndUserAccountCreateIfNotExists(invite.getRoomName(), account).addRoomEvent(ev);
        AlertUtils.playReceivedAlert();
    }

    /** The offered file is fetched from the gateway and posted to the buddy's chat. */
    public void fileTransferRequestReceived(FileTransferRequest rqst) {
        UserAccount account = model(rqst.getUserAccount());
        if (account == null || rqst.getUsername() == null) return;
        FileTransfer ft = new FileTransfer(account, rqst.getUsername(), rqst.getFileName(), false);
        ft.setToken(rqst.getToken());
        ft.setLength(rqst.getLength());
        ft.setMimeType(rqst.getMimeType());
        ft.setLinkUrl(rqst.getUrl());
        ft.download();
        user().chatFromBuddyAccount(account.getOrCreateBuddy(rqst.getUsername()), true).addMessage(ft);
        AlertUtils.playReceivedAlert();
    }

    public void chatRoomEventReceived(ChatRoomEvent ev) {
        UserAccount account = model(ev.getUserAccount());
        if (account == null || ev.getRoomName() == null) return;
        user().chatFromRoomAndUserAccountCreateIfNotExists(ev.getRoomName(), account).addRoomEvent(ev);
    }

    public void accountPropertyChanged(AccountPropertyEvent ev) {
        UserAccount account = model(ev.getAccount());
        if (account == null || ev.getName() == null) return;
        account.setProperty(ev.getName(), ev.getValue());
        post(Type.ACCOUNTS_DATA_CHANGED, this, account);
    }
}
