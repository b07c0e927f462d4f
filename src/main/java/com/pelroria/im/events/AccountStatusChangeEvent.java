package com.pelroria.im.events;

import com.pelroria.im.model.Mode;
import com.pelroria.im.model.UserAccount;

/**
 * The mode and status message of one of the user's accounts, as the gateway set them (tag s).
 */
public class AccountStatusChangeEvent {

    private final UserAccount account;
    private final Mode mode;
    private final String statusMessage;

    public AccountStatusChangeEvent(UserAccount account, Mode mode, String statusMessage) {
        this.account = account;
        this.mode = mode;
        this.statusMessage = statusMessage;
    }

    public UserAccount getAccount() {
        return account;
    }

    public Mode getMode() {
        return mode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public String toString() {
        return "AccountStatusChangeEvent[" + account + " " + mode + " " + statusMessage + "]";
    }
}
