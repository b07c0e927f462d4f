package com.pelroria.im.events;

import com.pelroria.im.InvalidLicenseKeyException;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.JTExceptionInfo;

import java.util.List;

/**
 * Accounts that went, or stayed, offline because of an error.
 */
public class AccountsDisconnectedOnErrorEvent {

    private final List<UserAccount> accounts;
    private final JTExceptionInfo error;

    public AccountsDisconnectedOnErrorEvent(List<UserAccount> accounts, JTExceptionInfo error) {
        this.accounts = accounts;
        this.error = error;
    }

    public List<UserAccount> getAccounts() {
        return accounts;
    }

    /** What SetStatusActivity understands: the licence exception itself, else the error info. */
    public Object getErrorData() {
        if (error != null && error.getCause() instanceof InvalidLicenseKeyException) {
            return error.getCause();
        }
        return error;
    }

    @Override
    public String toString() {
        return "AccountsDisconnectedOnErrorEvent[" + accounts + " " + error + "]";
    }
}
