/*
 * Holds one buddy-icon update for one of the user's accounts, naming the buddy by user name and
 * carrying the icon's hash and base64 data as they were passed in. The fields are final and
 * exposed only through getters.
 */
package com.pelroria.im.events;

import com.pelroria.im.model.UserAccount;

/**
 * A buddy's icon: its hash and base64 data (both empty when the icon was cleared).
 */
public class BuddyIconEvent {

    private final UserAccount account;
    private final String buddyUsername;
    private final String iconHash;
    private final String iconData;

    public BuddyIconEvent(UserAccount account, String buddyUsername, String iconHash, String iconData) {
        this.account = account;
        this.buddyUsername = buddyUsername;
        this.iconHash = iconHash;
        this.iconData = iconData;
    }

    public UserAccount getAccount() {
        return account;
    }

    public String getBuddyUsername() {
        return buddyUsername;
    }

    public String getIconHash() {
        return iconHash;
    }

    public String getIconData() {
        return iconData;
    }

    @Override
    public String toString() {
        // toString leaves out the icon data and prints only the account, the buddy and the hash.
        return "BuddyIconEvent[" + account + " " + buddyUsername + " " + iconHash + "]";
    }
}
