package com.pelroria.im.model;

import java.util.Map;

/**
 * A buddy of one user account. The model keeps one instance per buddy (UserAccount.getOrCreateBuddy);
 * the parser makes fresh ones that the listener merges into it with update().
 */
public class BuddyAccount extends Account {
    private final UserAccount userAccount;

    public BuddyAccount(UserAccount userAccount, String username) {
        this.userAccount = userAccount;
        this.username = username;
    }

    public static String makeKey(UserAccount account, String username) {
        return account.getKey() + "/" + username;
    }

    @Override
    public String getKey() {
        return makeKey(userAccount, username);
    }

    @Override
    public String getService() {
        return userAccount.getService();
    }

    public UserAccount getUserAccount() {
        return userAccount;
    }

    /** Copies what the server sent about this buddy into the model's instance. */
    public void update(BuddyAccount from) {
        setMode(from.getMode());
        statusMessage = from.statusMessage;
        if (from.nickname != null) nickname = from.nickname;
        synchronized (from.properties) {
            for (Map.Entry<String, String> e : from.properties.entrySet()) setProperty(e.getKey(), e.getValue());
        }
    }
}
