/*
 * Wraps a gateway session id, and also persists it in the app's private SharedPreferences so it
 * survives a restart. Server's constructor calls loadConnectionState to recover the id;
 * saveConnectionState writes it back.
 */
package com.pelroria.im.network.server;

import com.pelroria.im.PelroriaIM;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The gateway session this client holds (null when none), kept so a restarted process resumes it.
 */
public class ConnectionState {

    private static final String PREFS = "connection_state";
    private static final String KEY_SESSION = "session";

    private final String sessionId;

    public ConnectionState(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    private static SharedPreferences prefs() {
        return PelroriaIM.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveConnectionState(ConnectionState state) {
        // commit writes synchronously. Saving a state with a null id removes the stored key,
        // because SharedPreferences treats putString with null as a remove.
        prefs().edit().putString(KEY_SESSION, state.sessionId).commit();
    }

    public static ConnectionState loadConnectionState() {
        // When nothing was saved, this returns a state whose id is null, which means no session.
        return new ConnectionState(prefs().getString(KEY_SESSION, null));
    }

    @Override
    public String toString() {
        return "ConnectionState[" + sessionId + "]";
    }
}
