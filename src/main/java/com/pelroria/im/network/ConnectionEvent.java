/*
 * Carries one account's connect or disconnect result as an immutable value:
 * ParserUtils.readConnectionEvent builds it from the gateway's event attributes, and
 * Server.removeAllLoggedInAccounts builds disconnected ones with no error.
 */
package com.pelroria.im.network;

import com.pelroria.im.model.UserAccount;

/**
 * An account of this session connected or disconnected (tag cn); a disconnect may carry an error.
 */
public class ConnectionEvent {

    private final UserAccount account;
    private final boolean connected;
    private final JTExceptionInfo error;

    public ConnectionEvent(UserAccount account, boolean connected, JTExceptionInfo error) {
        this.account = account;
        this.connected = connected;
        this.error = error;
    }

    public UserAccount getAccount() {
        return account;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The error is the only thing marking a failure, so a disconnect without an error counts as a
     * plain sign-out.
     */
    public boolean isError() {
        return error != null;
    }

    public JTExceptionInfo getError() {
        return error;
    }

    @Override
    public String toString() {
        return "ConnectionEvent[" + account + (connected ? " connected" : " disconnected") + (error != null ? " " + error : "") + "]";
    }
}
